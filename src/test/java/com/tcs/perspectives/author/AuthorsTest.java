/*
 * Covers the author screens under Robolectric, with a stub server started per test. On the default
 * configuration, Authors opens as a fragment inside home; on a large screen it opens its own
 * activity, with the list beside the selected author. The tests page the list, jump by letter and
 * open an author. They also cover recovery from failed loads, when the token cannot be renewed or
 * the server is down, and survival across recreation, saved-state restore and destruction before
 * replies arrive. The helpers read rows and error panels out of the views, and letter maps a
 * letter to its position in the alphabet strip.
 */
package com.tcs.perspectives.author;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import static android.os.Looper.getMainLooper;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tcs.perspectives.AppHost;
import com.tcs.perspectives.R;
import com.tcs.perspectives.activity.AuthorDetailsActivity;
import com.tcs.perspectives.activity.AuthorsActivity;
import com.tcs.perspectives.stubs.PrcpStubServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AuthorsTest {

    private PrcpStubServer server;

    @Before
    public void startServer() throws Exception {
        server = AppHost.startServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void drawerAuthorsListsAToZJumpsToALetterAndOpensTheAuthor() throws Exception {
        Activity home = AppHost.home();
        AppHost.tapDrawer(home, "Authors");
        AppHost.waitUntil(() -> AppHost.contentFragment(home) instanceof AuthorsListFragment && AppHost.contentItems(home) > 0);
        View page = AppHost.contentFragment(home).getView();
        RecyclerView list = page.findViewById(R.id.recycler_view);
        AppHost.waitUntil(() -> list.getAdapter().getItemCount() > 0);
        // the first page of 10 (and the footer), then the rest at the bottom
        assertEquals(11, list.getAdapter().getItemCount());
        // Scrolling onto the footer asks for the next page, after which the adapter holds 14
        // items.
        list.scrollToPosition(10);
        AppHost.waitUntil(() -> list.getAdapter().getItemCount() == 14);
        assertEquals(14, list.getAdapter().getItemCount());

        letter(page, "H");
        // The jump to a letter scrolls asynchronously, so the test waits until Hannah Weiss is the
        // first fully visible row.
        AppHost.waitUntil(() -> "Hannah Weiss".equals(firstName(list)));
        assertEquals("Hannah Weiss", firstName(list));

        open(list, "Hannah Weiss");
        Activity details = AppHost.followNext();
        assertTrue(details instanceof AuthorDetailsActivity);
        AppHost.waitUntil(() -> AppHost.visibleTexts(details.getWindow().getDecorView()).contains("Chief Economist")
                && AppHost.listedItems(details.getWindow().getDecorView()) > 0);
        List<String> texts = AppHost.visibleTexts(details.getWindow().getDecorView());
        assertTrue(texts.containsAll(List.of("Hannah Weiss", "Author Details", "Articles", "Chief Economist",
                "The hybrid workplace in numbers")));
        // The biography is loaded into a WebView as data, so it is checked through the shadow's
        // last loaded string.
        assertTrue(shadowOf((WebView) details.findViewById(R.id.author_des2)).getLastLoadDataWithBaseURL().data.contains("productivity"));
    }

    @Test
    public void authorsWhoseTokenCannotBeRenewedShowTheRetryPanel() throws Exception {
        Activity home = AppHost.home();
        // Expired tokens that cannot be renewed make the list request fail for good, which shows
        // the retry panel.
        server.expireTokens();
        server.refuseTokens(true);
        AppHost.tapDrawer(home, "Authors");
        AppHost.waitUntil(() -> AppHost.contentFragment(home) instanceof AuthorsListFragment);
        View page = AppHost.contentFragment(home).getView();
        assertTrue(AppHost.waitUntil(() -> page.findViewById(R.id.lyt_something_went_wromg).getVisibility() == View.VISIBLE));
        // With renewal allowed again, the retry gets a token and fills the list.
        server.refuseTokens(false);
        page.findViewById(R.id.something_btn_retry).performClick();
        RecyclerView list = page.findViewById(R.id.recycler_view);
        assertTrue(AppHost.waitUntil(() -> list.getAdapter().getItemCount() > 0));
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void tabletShowsTheListAndTheSelectedAuthorSideBySide() throws Exception {
        Activity home = AppHost.home();
        AppHost.tapDrawer(home, "Authors");
        Activity authors = AppHost.followNext();
        assertTrue(authors instanceof AuthorsActivity);
        View screen = authors.getWindow().getDecorView();
        // the first author is shown beside the list; a tap on another shows that one
        AppHost.waitUntil(() -> AppHost.visibleTexts(screen).contains("Explainer: a ledger for green bonds"));
        RecyclerView list = authors.findViewById(R.id.recycler_view);
        // The first author, Anita Rao, is selected before any tap.
        assertEquals("Anita Rao", ((TextView) authors.findViewById(R.id.text_author_name)).getText().toString());
        letter(screen, "H");
        AppHost.waitUntil(() -> "Hannah Weiss".equals(firstName(list)));
        open(list, "Hannah Weiss");
        AppHost.waitUntil(() -> AppHost.visibleTexts(screen).contains("The hybrid workplace in numbers"));
        List<String> texts = AppHost.visibleTexts(screen);
        assertTrue(texts.containsAll(List.of("Kenji Mori", "Hannah Weiss", "Chief Economist", "Author Details", "Articles")));
        // The earlier author's article is gone, so the detail pane was replaced rather than added
        // to.
        assertFalse(texts.contains("Explainer: a ledger for green bonds"));
        assertEquals("Hannah Weiss", ((TextView) authors.findViewById(R.id.text_author_name)).getText().toString());
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void aRotatedTabletAuthorScreenFetchesWhatFailedAndPagesOn() throws Exception {
        AppHost.home();
        // With the server down, the details and the articles both fail, so two fragments each show
        // their error panel.
        server.stop();
        ActivityController<AuthorDetailsActivity> screen = Robolectric.buildActivity(AuthorDetailsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AuthorDetailsActivity.class)
                        .putExtra("AUTHOR_ID", "501").putExtra("AUTHOR_NAME", "Anita Rao")).setup();
        // failed counts the fragments whose error panel is visible; 2 means both loads failed.
        AppHost.waitUntil(() -> failed(screen.get()) == 2);
        server = AppHost.startServer();
        // Ten articles by author 501 fill one page, so scrolling to the last of them asks for
        // another.
        for (int i = 0; i < 10; i++) {
            server.addArticle(new JSONObject().put("articleId", "a" + i).put("category", "article").put("title", "Banking note " + i)
                    .put("publishedDate", "2020-01-01 10:00:00").put("authors", new JSONArray().put("501")).put("description", ""));
        }
        // the details and the first page of the articles, fetched after the failed ones
        screen.recreate();
        // Recreation must fetch again both loads that failed, showing the author's title and the
        // first page of ten articles.
        assertTrue(AppHost.waitUntil(() -> AppHost.visibleTexts(screen.get().getWindow().getDecorView()).contains("Head, Banking Research")
                && articles(screen.get()).getAdapter().getItemCount() == 10));
        // restored from its saved state, as after the process was ended in the background
        Bundle state = new Bundle();
        // State saved from the live screen is handed to a new instance, as the system does after
        // ending the process.
        screen.saveInstanceState(state);
        Activity restored = Robolectric.buildActivity(AuthorDetailsActivity.class, screen.getIntent()).setup(state).get();
        assertTrue(AppHost.waitUntil(() -> articles(restored).getAdapter().getItemCount() == 10));
        articles(restored).scrollToPosition(9);
        // Scrolling to the tenth row fetches the next page, after which the count reaches 13.
        assertTrue(AppHost.waitUntil(() -> articles(restored).getAdapter().getItemCount() == 13));

        // left before the replies arrive (the stand-in answers once the screen is gone)
        int requests = server.requests().size();
        // A new screen is built, run and destroyed while this thread holds the server object's
        // lock.
        synchronized (server) {
            ActivityController<AuthorDetailsActivity> left = Robolectric.buildActivity(AuthorDetailsActivity.class, screen.getIntent()).setup();
            shadowOf(getMainLooper()).idle();
            left.pause().stop().destroy();
        }
        // Waits until at least two more requests have reached the server.
        AppHost.waitUntil(() -> server.requests().size() >= requests + 2);
        // Gives the replies time to come back, then idles so they are delivered after the screen
        // is destroyed; the test passes if that throws nothing.
        Thread.sleep(500);
        shadowOf(getMainLooper()).idle();
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void aRotatedTabletAuthorsScreenFetchesWhatFailedAndKeepsItsPages() throws Exception {
        Intent authors = new Intent(RuntimeEnvironment.getApplication(), AuthorsActivity.class);
        AppHost.home();
        // Three authors are removed so that ten remain, as the counts of 10 + 1 below assume.
        for (String id : new String[]{"511", "512", "513"}) {
            server.removeAuthor(id);
        }
        // Stopped so the first load fails and shows the error panel.
        server.stop();
        ActivityController<AuthorsActivity> screen = Robolectric.buildActivity(AuthorsActivity.class, authors).setup();
        AppHost.waitUntil(() -> screen.get().findViewById(R.id.lyt_something_went_wromg).getVisibility() == View.VISIBLE);
        // The removals are repeated on the restarted server so it lists the same ten authors.
        server = AppHost.startServer();
        for (String id : new String[]{"511", "512", "513"}) {
            server.removeAuthor(id);
        }
        // rotated before any author was shown, then the ten authors and the page after them
        screen.recreate();
        // Recreated before any author was shown, the screen must fetch again and show ten authors
        // plus the footer.
        assertTrue(AppHost.waitUntil(() -> authors(screen.get()).getAdapter().getItemCount() == 10 + 1));
        // Recreated again with the authors shown, then scrolled onto the footer so it asks for
        // offset 10.
        screen.recreate();
        authors(screen.get()).scrollToPosition(10);
        assertTrue(AppHost.waitUntil(() -> server.lastBody("/all-authors").contains("\"offset\":10")));
        // A recreation after that page request must keep ten items and the footer, neither losing
        // nor doubling them.
        screen.recreate();
        assertEquals(10 + 1, authors(screen.get()).getAdapter().getItemCount());

        // and restored from its saved state, as after the process was ended in the background
        Bundle state = new Bundle();
        screen.saveInstanceState(state);
        Activity restored = Robolectric.buildActivity(AuthorsActivity.class, authors).setup(state).get();
        // Restored from the saved state, the new instance must show the same ten authors and the
        // footer.
        assertTrue(AppHost.waitUntil(() -> authors(restored).getAdapter().getItemCount() == 10 + 1));
    }

    private static RecyclerView articles(Activity screen) {
        // Returns the list of the first articles fragment that has a view, and fails the test if
        // none has one.
        for (Fragment fragment : ((AuthorDetailsActivity) screen).getSupportFragmentManager().getFragments()) {
            if (fragment instanceof AuthorArticlesFragment && fragment.getView() != null) {
                return fragment.getView().findViewById(R.id.recycler_view);
            }
        }
        throw new AssertionError("no articles page");
    }

    private static int failed(Activity screen) {
        int failed = 0;
        for (Fragment fragment : ((AuthorDetailsActivity) screen).getSupportFragmentManager().getFragments()) {
            // A fragment with no view, or with no error panel, counts as not failed.
            View error = fragment.getView() == null ? null : fragment.getView().findViewById(R.id.lyt_something_went_wromg);
            failed += error != null && error.getVisibility() == View.VISIBLE ? 1 : 0;
        }
        return failed;
    }

    private static RecyclerView authors(Activity screen) {
        // Looks inside the list fragment's container, so the id recycler_view cannot match the
        // list of another pane.
        return screen.findViewById(R.id.frag_auth_list).findViewById(R.id.recycler_view);
    }

    private static String firstName(RecyclerView list) {
        // The first row fully on screen; after a letter jump it is the first author under that
        // letter.
        int first = ((LinearLayoutManager) list.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(first);
        // Null while that row has no view holder yet, so a waiting caller simply tries again.
        return row == null ? null : ((TextView) row.itemView.findViewById(R.id.author_name)).getText().toString();
    }

    private static void open(RecyclerView list, String name) {
        // Only rows currently laid out are searched, so the author must already be on screen.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView row = list.getChildAt(i).findViewById(R.id.author_name);
            if (row != null && name.equals(row.getText().toString())) {
                list.getChildAt(i).performClick();
                return;
            }
        }
        throw new AssertionError("no author row " + name);
    }

    private static void letter(View page, String letter) {
        RecyclerView letters = page.findViewById(R.id.search_recycler_view);
        // The strip's position is the letter's distance from 'A', so "H" gives position 7.
        letters.findViewHolderForAdapterPosition(letter.charAt(0) - 'A').itemView.performClick();
    }
}
