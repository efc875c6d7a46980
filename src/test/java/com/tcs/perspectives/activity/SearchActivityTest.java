/*
 * Checks the search screen reached from the home menu. A query must show a first page of 10 and
 * fetch the next page once on scrolling, sending the uid in each request body. After repeated
 * refusals it must show the retry panel, whose button searches again and lands on the empty state.
 */
package com.tcs.perspectives.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.tcs.perspectives.AppHost;
import com.tcs.perspectives.R;
import com.tcs.perspectives.stubs.PrcpStubServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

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
    public void aKeywordListsTheMatchesPagedWithTheUidAndNoMatchShowsTheEmptyState() throws Exception {
        Activity home = AppHost.home();
        shadowOf(home).clickMenuItem(R.id.search);
        SearchActivity search = (SearchActivity) AppHost.followNext();
        // The search box is the action view of the toolbar's search item; setQuery with submit set
        // to true runs the search.
        SearchView box = (SearchView) ((Toolbar) search.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search).getActionView();
        RecyclerView list = search.findViewById(R.id.recycler_view);

        // "the" matches 11 of the stand-in's articles: a page of 10, then 1 at the bottom
        box.setQuery("the", true);
        AppHost.waitUntil(() -> list.getAdapter().getItemCount() == 10);
        assertEquals(10, list.getAdapter().getItemCount());
        JSONObject body = new JSONObject(server.lastBody("/article-list"));
        assertEquals(AppHost.prefs().getInt("UID", 0), body.getInt("uid"));
        // The body names the user only under the lowercase key uid.
        assertFalse(body.has("UID"));
        // Counted before scrolling, so the later check sees exactly one added page request.
        long asked = pages(server);
        AppHost.scrollToBottom(search.findViewById(R.id.nested));
        // Two bottom events before the page arrives must still fetch just one page.
        AppHost.scrollToBottom(search.findViewById(R.id.nested)); // a second event before the page arrives
        AppHost.waitUntil(() -> list.getAdapter().getItemCount() == 11);
        assertEquals(11, list.getAdapter().getItemCount());
        assertEquals(asked + 1, pages(server));

        // refused again after a fresh token: the retry panel, whose button searches again
        for (int i = 0; i < 4; i++) {
            server.failNext("/article-list", 403); // Volley resends a refused request once itself
        }
        // With four refusals queued, this search fails even after a fresh token and shows the
        // retry panel; the retry then runs, and "zebra" matches nothing.
        box.setQuery("zebra", true);
        View retry = search.findViewById(R.id.lyt_something_went_wromg);
        assertTrue(AppHost.waitUntil(() -> retry.getVisibility() == View.VISIBLE));
        retry.findViewById(R.id.something_btn_retry).performClick();
        View empty = search.findViewById(R.id.lyt_no_data);
        AppHost.waitUntil(() -> empty.getVisibility() == View.VISIBLE);
        assertTrue(AppHost.visibleTexts(empty).contains("No results found"));
        // The empty state replaces the list rather than sitting over it.
        assertEquals(View.GONE, list.getVisibility());
    }

    private static long pages(PrcpStubServer server) {
        // Counts page requests by the method-and-path string the server records for each request.
        return server.requests().stream().filter("POST /article-list"::equals).count();
    }
}
