/*
 * Robolectric tests for the Infographics list, with a PrcpStubServer started before each test and
 * stopped after it. One test checks that the list pages through the stub's infographics 10 at a
 * time. The other checks the empty-state panel when the stub has none.
 */
package com.tcs.perspectives.author;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.tcs.perspectives.AppHost;
import com.tcs.perspectives.R;
import com.tcs.perspectives.stubs.PrcpStubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InfographicsFragmentTest {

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
    public void infographicsArePaged() throws Exception {
        // The data file holds two infographics, 1006 and 1012, as the other test shows, so with
        // these 10 there are 12 in all.
        AppHost.publish(server, "infographics", 10);
        Activity home = AppHost.home();
        AppHost.tapDrawer(home, "Infographics");
        InfographicsFragment fragment = (InfographicsFragment) AppHost.contentFragment(home);
        RecyclerView list = fragment.getView().findViewById(R.id.recycler_view);
        AppHost.waitUntil(() -> list.getAdapter().getItemCount() > 0);
        assertEquals(11, list.getAdapter().getItemCount()); // a page of 10 and the empty footer row
        assertTrue(AppHost.visibleTexts(list).containsAll(List.of("The hybrid workplace in numbers",
                "Where retail technology budgets go")));
        // Scrolling to the footer row asks for the next page. The wait also requires the fragment
        // to stop loading, so the count is read after the page has been added.
        list.scrollToPosition(10);
        AppHost.waitUntil(() -> server.lastBody("/article-list").contains("\"offset\":10") && !fragment.isLoading);
        // The second page holds the remaining 2 of the 12, so the adapter shows 12 rows plus the
        // footer, which makes 13.
        assertEquals(13, list.getAdapter().getItemCount());
    }

    @Test
    public void noInfographicsShowsTheEmptyState() throws Exception {
        // Both infographics in the data file are withdrawn, so the stub's infographics filter
        // finds nothing and returns an empty page.
        server.removeArticle("1006");
        server.removeArticle("1012");
        Activity home = AppHost.home();
        AppHost.tapDrawer(home, "Infographics");
        View page = AppHost.contentFragment(home).getView();
        AppHost.waitUntil(() -> page.findViewById(R.id.lyt_no_data).getVisibility() == View.VISIBLE);
        assertEquals(List.of("No infographics available", "Please check back later."),
                AppHost.visibleTexts(page.findViewById(R.id.lyt_no_data)));
    }
}
