package com.tcs.perspectives.author;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tcs.perspectives.AppHost;
import com.tcs.perspectives.R;
import com.tcs.perspectives.activity.AuthorDetailsActivity;
import com.tcs.perspectives.activity.AuthorsActivity;
import com.tcs.perspectives.stubs.PrcpStubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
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
        // the first page of 10 (and the footer), then the rest at the bottom
        assertEquals(11, list.getAdapter().getItemCount());
        list.scrollToPosition(10);
        AppHost.waitUntil(() -> list.getAdapter().getItemCount() == 14);
        assertEquals(14, list.getAdapter().getItemCount());

        letter(page, "H");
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
        assertTrue(shadowOf((WebView) details.findViewById(R.id.author_des2)).getLastLoadDataWithBaseURL().data.contains("productivity"));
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
        assertEquals("Anita Rao", ((TextView) authors.findViewById(R.id.text_author_name)).getText().toString());
        letter(screen, "H");
        AppHost.waitUntil(() -> "Hannah Weiss".equals(firstName(list)));
        open(list, "Hannah Weiss");
        AppHost.waitUntil(() -> AppHost.visibleTexts(screen).contains("The hybrid workplace in numbers"));
        List<String> texts = AppHost.visibleTexts(screen);
        assertTrue(texts.containsAll(List.of("Kenji Mori", "Hannah Weiss", "Chief Economist", "Author Details", "Articles")));
        assertFalse(texts.contains("Explainer: a ledger for green bonds"));
        assertEquals("Hannah Weiss", ((TextView) authors.findViewById(R.id.text_author_name)).getText().toString());
    }

    private static String firstName(RecyclerView list) {
        int first = ((LinearLayoutManager) list.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(first);
        return row == null ? null : ((TextView) row.itemView.findViewById(R.id.author_name)).getText().toString();
    }

    private static void open(RecyclerView list, String name) {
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
        letters.findViewHolderForAdapterPosition(letter.charAt(0) - 'A').itemView.performClick();
    }
}
