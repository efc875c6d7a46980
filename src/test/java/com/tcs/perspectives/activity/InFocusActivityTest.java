/*
 * Exercises the home screen (InFocusActivity) under Robolectric against a local server that is
 * restarted for each test. The tests cover the feed and its paging, the drawer sections, the
 * footer screens, the routing of list items, the update and NPS prompts, the notification badge,
 * offline starts and tablet layouts. home() clears the NPS rows and session flags that outlive a
 * test before launching, and tearDown clears the NPS rows again. Drawer rows, footer tabs and
 * cards are tapped through the helpers drawer, tapRow, footer and tapCard, and started activities
 * are read with nextStarted.
 */
package com.tcs.perspectives.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.RemoteMessage;
import com.tcs.perspectives.AppHost;
import com.tcs.perspectives.R;
import com.tcs.perspectives.author.AuthorsListFragment;
import com.tcs.perspectives.author.ContactUsFragment;
import com.tcs.perspectives.author.InFocusFragment;
import com.tcs.perspectives.author.IndustriesListFragment;
import com.tcs.perspectives.author.InfographicsFragment;
import com.tcs.perspectives.author.MostPopularFragment;
import com.tcs.perspectives.author.ReadingListFragment;
import com.tcs.perspectives.author.RecommendedFragment;
import com.tcs.perspectives.author.SettingsFragment;
import com.tcs.perspectives.author.VideosFragment;
import com.tcs.perspectives.helper.SessionState;
import com.tcs.perspectives.model.Tag;
import com.tcs.perspectives.room.NpsDataDao;
import com.tcs.perspectives.room.PerspectiveDatabaseProvider;
import com.tcs.perspectives.service.MyFirebaseMessagingService;
import com.tcs.perspectives.stubs.PrcpStubServer;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

/** Home (InFocusActivity with InFocusFragment): feed, drawer, footer screens, routing, NPS prompt, tablet. */
@RunWith(RobolectricTestRunner.class)
public class InFocusActivityTest {

    /**
     * A fresh server for each test, assigned in startServer.
     */
    private PrcpStubServer server;

    @Before
    public void startServer() throws Exception {
        server = AppHost.startServer();
    }

    @After
    public void stopServer() {
        server.stop();
        nps().resetNpsData(); // the Room singleton outlives the test: leave no NPS state to later tests
    }

    @Test
    public void homeShowsTheMenuTheFeaturedArticlesAndTheNextPageOnScroll() throws Exception {
        InFocusActivity home = home();
        ExpandableListView drawer = home.findViewById(R.id.exp_navigation_drawer);
        // Eleven drawer groups, with "Home" first.
        assertEquals(11, drawer.getExpandableListAdapter().getGroupCount());
        assertEquals("Home", drawer.getExpandableListAdapter().getGroup(0));
        // the group indicator's bounds are 35 and 5 dp from the right edge
        assertEquals(Math.round(35 * home.getResources().getDisplayMetrics().density), home.dpToPx(35));
        // The phone layout shows two featured cards; the sw600dp test expects one.
        assertEquals(2, ((RecyclerView) home.findViewById(R.id.feature_recycler_view)).getAdapter().getItemCount());
        List<String> firstPage = AppHost.visibleTexts(home.findViewById(R.id.recycler_view));
        assertTrue(firstPage.contains("Closing the books in three days"));
        // An article from the second page is not shown until the list is scrolled.
        assertFalse(firstPage.contains("Paying for the energy transition"));

        AppHost.scrollToBottom(home.findViewById(R.id.nested));
        assertTrue(AppHost.waitUntil(() -> AppHost.visibleTexts(home.findViewById(R.id.recycler_view))
                .contains("Paying for the energy transition")));
        // The next page request starts at offset 10: the first page held items 0 to 9.
        assertEquals(10, new JSONObject(server.lastBody("/article-list")).getInt("offset"));
    }

    @Test
    public void anOfflineStartShowsTheCachedFeedAndMenu() throws Exception {
        home();
        // Requests before going offline; the offline launch must add none.
        int requests = server.requests().size();
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        // A second launch while offline must still reach the home list and the full drawer from
        // cached data.
        AppHost.launch();
        Activity next = AppHost.followNext();
        assertTrue(next instanceof InFocusActivity);
        assertTrue(AppHost.waitUntil(() -> AppHost.contentFragment(next) instanceof InFocusFragment
                && AppHost.visibleTexts(next.findViewById(R.id.recycler_view)).contains("Closing the books in three days")));
        assertEquals(11, ((ExpandableListView) next.findViewById(R.id.exp_navigation_drawer)).getExpandableListAdapter().getGroupCount());
        assertEquals(requests, server.requests().size());
    }

    @Test
    public void theLaunchUpgradeFieldsPromptAForceUpdate() throws Exception {
        // With these two versions the server's launch fields call for a forced update.
        server.setAppVersions("2.0", "1.5");
        home();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(AppHost.visibleTexts(dialog.getWindow().getDecorView())
                .contains("This version of Perspectives is no longer supported. Please update to go on reading."));
        // A forced update offers no way out: the negative button is hidden, and the positive one
        // starts a market details URI for the app's package.
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppHost.waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null));
        // peekNextStartedActivity leaves the intent in place, so nextStarted can still take it
        // here.
        assertEquals("market://details?id=com.tcs.perspectives", nextStarted().getDataString());
    }

    @Test
    public void theLaunchUpgradeFieldsPromptASoftUpdateThatCanBeCancelled() throws Exception {
        // With these versions the prompt is a soft update, which the negative button dismisses.
        server.setAppVersions("2.0", "1.0");
        home();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(AppHost.visibleTexts(dialog.getWindow().getDecorView())
                .contains("A new version of Perspectives is available with a better reading list."));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(AppHost.waitUntil(() -> !dialog.isShowing()));
        // A cancelled soft update starts nothing.
        assertEquals(null, nextStarted());
    }

    @Test
    public void theBadgeShowsTheNotificationCountAndFollowsThePushBroadcast() throws Exception {
        InFocusActivity home = home();
        // The badge starts at 4 from the server's data.
        assertTrue(AppHost.waitUntil(() -> badge(home).equals("4")));

        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        // A publish message with nCount 7 must update the badge shown by the open screen to 7.
        service.onMessageReceived(new RemoteMessage.Builder("perspectives@fcm.googleapis.com")
                .addData("nType", "publish").addData("quantity", "multiple").addData("nCount", "7")
                .addData("title", "New articles").addData("body", "Seven unread").build());
        assertTrue(AppHost.waitUntil(() -> badge(home).equals("7")));
    }

    @Test
    public void theDrawerOpensEachSection() throws Exception {
        InFocusActivity home = home();
        Object[][] sections = {{"Videos", VideosFragment.class}, {"Infographics", InfographicsFragment.class},
                {"Authors", AuthorsListFragment.class}, {"Settings", SettingsFragment.class},
                {"Contact Us", ContactUsFragment.class}, {"Home", InFocusFragment.class}};
        // Each of these is a group row whose tap replaces the content fragment with the paired
        // class.
        for (Object[] section : sections) {
            drawer(home, (String) section[0]);
            assertEquals(section[1], AppHost.contentFragment(home).getClass());
        }

        // "Retail" is a tag under a group, so the group is expanded before the tag row is tapped.
        drawer(home, "Retail");
        assertTrue(AppHost.waitUntil(() -> AppHost.contentFragment(home) instanceof IndustriesListFragment
                && AppHost.visibleTexts(home.findViewById(R.id.content_frame)).contains("Measuring scope 3 emissions in retail supply chains")));
        assertEquals("Retail", ((Toolbar) home.findViewById(R.id.toolbar)).getTitle().toString());
        JSONObject request = new JSONObject(server.lastBody("/article-list"));
        // The tag list request carries these filter fields as strings.
        assertEquals("3", request.getString("filterBy"));
        assertEquals("12", request.getString("filterValue"));

        drawer(home, "My Preferences");
        // "My Preferences" starts its own activity rather than swapping the fragment.
        assertEquals(MyPreferencesActivity.class.getName(), nextStarted().getComponent().getClassName());

        drawer(home, "Share the App");
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(home.getString(R.string.msg_share_app_data), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void theFooterScreensListForYouMostPopularAndTheReadingListAndMarkTheirNpsRows() throws Exception {
        InFocusActivity home = home();
        drawer(home, "My Preferences");
        Activity preferences = AppHost.start(nextStarted());
        AppHost.waitUntil(() -> AppHost.findText(preferences.getWindow().getDecorView(), "Banking") != null);
        // Choosing Banking and confirming gives For You something to recommend.
        AppHost.findText(preferences.getWindow().getDecorView(), "Banking").performClick();
        shadowOf(preferences).clickMenuItem(R.id.menu_done);
        assertTrue(AppHost.waitUntil(preferences::isFinishing));

        List<String> forYou = footer(home, R.id.navigation_footer_for_you_ll, RecommendedFragment.class);
        assertTrue(forYou.contains("Rethinking the branch for a mobile-first bank"));
        assertEquals("recommended", new JSONObject(server.lastBody("/article-list")).getString("filterBy"));
        // Four articles plus one more adapter item.
        assertEquals(4 + 1, AppHost.contentItems(home));

        footer(home, R.id.navigation_footer_most_popular_ll, MostPopularFragment.class);
        RecyclerView popular = AppHost.contentFragment(home).getView().findViewById(R.id.recycler_view);
        // First page of 10 plus one item; scrolling to its end loads a page of 4, making 14 plus
        // one.
        assertEquals(10 + 1, popular.getAdapter().getItemCount());
        popular.scrollToPosition(10);
        assertTrue(AppHost.waitUntil(() -> popular.getAdapter().getItemCount() == 14 + 1));

        popular.scrollToPosition(0);
        // Scrolls back to the top and lets the list settle so the wanted card is laid out before
        // it is tapped.
        AppHost.waitUntil(() -> true);
        String mostViewed = "What a people leader learned from a four-day week";
        tapCard(popular, mostViewed);
        Activity article = AppHost.start(nextStarted());
        assertTrue(AppHost.waitUntil(() -> AppHost.visibleTexts(article.getWindow().getDecorView()).contains(mostViewed)));
        shadowOf(article).clickMenuItem(R.id.bookmark);
        // The bookmark for this card's article, 1008, must reach the server before the Reading
        // List is opened.
        assertTrue(AppHost.waitUntil(() -> server.bookmarks(server.uidOf(AppHost.DEVICE_ID)).contains("1008")));
        article.onBackPressed();

        List<String> readingList = footer(home, R.id.navigation_footer_reading_list_ll, ReadingListFragment.class);
        assertTrue(readingList.contains(mostViewed));
        // For You, Most Popular, Reading List and My preferences: the four rows Splash seeds
        assertEquals(4, nps().getVisitCount());
    }

    @Test
    public void aListItemOpensTheScreenOfItsCategory() throws Exception {
        InFocusActivity home = home();
        // A featured card opens the article screen with its article id.
        tapCard(home.findViewById(R.id.feature_recycler_view), "Rethinking the branch for a mobile-first bank");
        Intent featured = nextStarted();
        assertEquals(AEMAuthorArticlesDetailsActivity.class.getName(), featured.getComponent().getClassName());
        assertEquals("1001", featured.getStringExtra("AUTHOR_ARTICLE_DETAIL"));

        RecyclerView list = home.findViewById(R.id.recycler_view);
        tapCard(list, "Five questions boards ask about climate data");
        Intent blog = nextStarted();
        assertEquals(AEMAuthorArticlesDetailsActivity.class.getName(), blog.getComponent().getClassName());
        assertEquals("1003", blog.getStringExtra("AUTHOR_ARTICLE_DETAIL"));

        // A video item opens SimpleVideoActivity with the clip URL, not the article screen.
        tapCard(list, "In conversation: hospital operations after the pilot");
        Intent video = nextStarted();
        assertEquals(SimpleVideoActivity.class.getName(), video.getComponent().getClassName());
        assertEquals(server.baseUrl() + "/media/clip.mp4", video.getStringExtra("SIMPLEVIDEOLINK"));

        // A YouTube item opens YouTubeActivity with the link and the asset id.
        tapCard(list, "Explainer: a ledger for green bonds");
        Intent youTube = nextStarted();
        assertEquals(YouTubeActivity.class.getName(), youTube.getComponent().getClassName());
        assertEquals("https://www.youtube.com/watch?v=pRcPstub0a1", youTube.getStringExtra("YOUTUBELINK"));
        assertEquals("1010", youTube.getStringExtra("ASSET_ID"));

        // An infographic item opens InfographicsActivity with the image URL and the asset id.
        tapCard(list, "The hybrid workplace in numbers");
        Intent infographic = nextStarted();
        assertEquals(InfographicsActivity.class.getName(), infographic.getComponent().getClassName());
        assertEquals(server.baseUrl() + "/media/infographic-1.png", infographic.getStringExtra("INFOGRAPHICS"));
        assertEquals("1006", infographic.getStringExtra("ASSET_ID"));
    }

    @Test
    public void theNpsPromptRefusesASubmitWithoutCategoryAndPostsTheRating() throws Exception {
        InFocusActivity home = home();
        AlertDialog prompt = npsPrompt(home);
        assertTrue(AppHost.visibleTexts(prompt.getWindow().getDecorView()).containsAll(List.of("Design", "User experience", "Content")));

        // Submitting with no category checked shows a toast and leaves the prompt open.
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(home.getString(R.string.nps_select_feedback_options), ShadowToast.getTextOfLatestToast());
        assertTrue(prompt.isShowing());

        ((RatingBar) prompt.findViewById(R.id.rating_bar)).setRating(4);
        prompt.findViewById(R.id.cb_content).performClick();
        ((TextView) prompt.findViewById(R.id.comment_input)).setText("More on supply chains");
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppHost.waitUntil(() -> !prompt.isShowing()));
        assertEquals(1, server.npsFeedback().size());
        JSONObject feedback = server.npsFeedback().get(0);
        assertEquals(4.0, feedback.getDouble("rating"), 0);
        // Categories are sent as a list ending in a comma, so the single checked box gives
        // "Content,".
        assertEquals("Content,", feedback.getString("category"));
        assertEquals("More on supply chains", feedback.getString("comment"));
    }

    @Test
    public void notNowOnTheNpsPromptCountsUp() throws Exception {
        InFocusActivity home = home();
        AlertDialog prompt = npsPrompt(home);
        // "Not now" closes the prompt at once and raises the total count from 0 to 1.
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertFalse(prompt.isShowing());
        assertEquals(1, nps().getTotalCount());
        assertTrue(AppHost.waitUntil(() -> server.npsFeedback().size() == 1));
        // A dismissed prompt still sends feedback to the server, with rating 0.
        assertEquals(0, server.npsFeedback().get(0).getDouble("rating"), 0);
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void aTabletShowsTheFeaturedCardOverTheGridAndOpensAuthorsInItsOwnScreen() throws Exception {
        InFocusActivity home = home();
        assertEquals(1, ((RecyclerView) home.findViewById(R.id.feature_recycler_view)).getAdapter().getItemCount());
        RecyclerView grid = home.findViewById(R.id.recycler_view);
        // On sw600dp the list is a grid of 9 items under a single featured card.
        assertTrue(grid.getLayoutManager() instanceof GridLayoutManager);
        assertEquals(9, grid.getAdapter().getItemCount());

        drawer(home, "Authors");
        // On a tablet "Authors" starts AuthorsActivity instead of the fragment the phone shows.
        assertEquals(AuthorsActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void aTabletRotatedInMostPopularOrSearchResultsFetchesThePageAfterTheOnesShown() throws Exception {
        ActivityController<InFocusActivity> tablet = Robolectric.buildActivity(InFocusActivity.class, home().getIntent()).setup();
        footer(tablet.get(), R.id.navigation_footer_most_popular_ll, MostPopularFragment.class);
        // Recreating the activity stands for the rotation.
        tablet.recreate();
        RecyclerView popular = AppHost.contentFragment(tablet.get()).getView().findViewById(R.id.recycler_view);
        AppHost.scrollToBottom(AppHost.contentFragment(tablet.get()).getView().findViewById(R.id.nested));
        assertTrue(AppHost.waitUntil(() -> popular.getAdapter().getItemCount() == 9 + 4));
        // Paging after the recreate continues at offset 10, past the items already fetched,
        // instead of starting at 0 again.
        assertEquals(10, new JSONObject(server.lastBody("/article-list")).getInt("offset"));

        shadowOf(tablet.get()).clickMenuItem(R.id.search);
        // The search screen is built from the intent the search menu item started.
        ActivityController<SearchActivity> search = Robolectric.buildActivity(SearchActivity.class, nextStarted()).setup();
        ((SearchView) ((Toolbar) search.get().findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search).getActionView()).setQuery("the", true);
        AppHost.waitUntil(() -> ((RecyclerView) search.get().findViewById(R.id.recycler_view)).getAdapter().getItemCount() == 10);
        // Recreated once 10 results show, so the next scroll must ask for offset 10 and add one
        // result, making 11.
        search.recreate();
        AppHost.scrollToBottom(search.get().findViewById(R.id.nested));
        RecyclerView results = search.get().findViewById(R.id.recycler_view);
        assertTrue(AppHost.waitUntil(() -> results.getAdapter().getItemCount() == 11));
        assertEquals(10, new JSONObject(server.lastBody("/article-list")).getInt("offset"));
    }

    @Test
    public void anOfflineStartShowsACachedFirstPageOfFewerThanTenArticles() throws Exception {
        // Phone and tablet run the same offline scenario.
        offlineStartWithNineArticles();
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void anOfflineTabletStartShowsACachedFirstPageOfFewerThanTenArticles() throws Exception {
        offlineStartWithNineArticles();
    }

    @Test
    public void mostPopularShowsItsListAgainWhenARetryAfterAFailureSucceeds() throws Exception {
        InFocusActivity home = home();
        // Spoils the next /article-list answer, which must bring up the retry panel.
        server.spoilNext("/article-list", "false");
        home.findViewById(R.id.navigation_footer_most_popular_ll).performClick();
        AppHost.waitUntil(() -> AppHost.contentFragment(home) instanceof MostPopularFragment);
        View page = AppHost.contentFragment(home).getView();
        RecyclerView popular = page.findViewById(R.id.recycler_view);
        assertTrue(AppHost.waitUntil(() -> page.findViewById(R.id.lyt_something_went_wromg).getVisibility() == View.VISIBLE));
        page.findViewById(R.id.something_btn_retry).performClick();
        // After the retry the list is back with its first page and is visible.
        assertTrue(AppHost.waitUntil(() -> popular.getAdapter().getItemCount() == 10 + 1));
        assertEquals(View.VISIBLE, popular.getVisibility());

        // the next page meets an expired token that cannot be renewed: the retry panel, not a stuck list
        server.expireTokens();
        server.refuseTokens(true);
        popular.scrollToPosition(10);
        assertTrue(AppHost.waitUntil(() -> page.findViewById(R.id.lyt_something_went_wromg).getVisibility() == View.VISIBLE));
        // Tokens are accepted again before the retry, which must then add the second page.
        server.refuseTokens(false);
        page.findViewById(R.id.something_btn_retry).performClick();
        assertTrue(AppHost.waitUntil(() -> popular.getAdapter().getItemCount() == 14 + 1 && popular.getVisibility() == View.VISIBLE));
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void aTabletRotatedInMostPopularAfterAFailedPageKeepsEveryPageShown() throws Exception {
        ActivityController<InFocusActivity> tablet = Robolectric.buildActivity(InFocusActivity.class, home().getIntent()).setup();
        footer(tablet.get(), R.id.navigation_footer_most_popular_ll, MostPopularFragment.class);
        View page = AppHost.contentFragment(tablet.get()).getView();
        // The failure is aimed at the next page, not the first.
        server.spoilNext("/article-list", "false");
        AppHost.scrollToBottom(page.findViewById(R.id.nested));
        // A page failure uses layout_something_went_wromg, a different view from the
        // lyt_something_went_wromg panel used when the first load fails.
        assertTrue(AppHost.waitUntil(() -> page.findViewById(R.id.layout_something_went_wromg).getVisibility() == View.VISIBLE));
        page.findViewById(R.id.something_btn_retry).performClick();
        RecyclerView popular = page.findViewById(R.id.recycler_view);
        assertTrue(AppHost.waitUntil(() -> popular.getAdapter().getItemCount() == 9 + 4));
        tablet.recreate();
        AppHost.waitUntil(() -> true);
        // The recreated screen must still hold all 13 items, not only the first page.
        assertEquals(9 + 4, ((RecyclerView) AppHost.contentFragment(tablet.get()).getView().findViewById(R.id.recycler_view)).getAdapter().getItemCount());
    }

    @Test
    public void leavingATagListBeforeItsArticlesArriveIsQuiet() throws Exception {
        ActivityController<InFocusActivity> screen = Robolectric.buildActivity(InFocusActivity.class, home().getIntent()).setup();
        // Requests are counted only once the home list has content, so the wait below finds the
        // tag request itself.
        AppHost.waitUntil(() -> AppHost.contentItems(screen.get()) > 0);
        int requests = server.requests().size();
        // the stand-in answers once the screen is gone
        synchronized (server) {
            // The drawer tap and the teardown both run while the server's monitor is held, so its
            // answer can only arrive after destroy.
            drawer(screen.get(), "Retail");
            screen.pause().stop().destroy();
        }
        AppHost.waitUntil(() -> server.requests().subList(requests, server.requests().size()).contains("POST /article-list"));
        // No assertion follows: the test passes if the late answer reaches the destroyed screen
        // without throwing.
        Thread.sleep(500);
        AppHost.waitUntil(() -> true);
    }

    // ---- helpers ----

    /** An offline start after an online one that cached a first page of nine articles. */
    private void offlineStartWithNineArticles() throws Exception {
        for (String id : new String[]{"1010", "1011", "1012", "1013", "1014"}) {
            // Removing these five articles leaves a first page of nine, fewer than the page size
            // of ten.
            server.removeArticle(id);
        }
        home();
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        AppHost.launch();
        Activity next = AppHost.followNext();
        assertTrue(AppHost.waitUntil(() -> AppHost.contentFragment(next) instanceof InFocusFragment
                && AppHost.visibleTexts(next.findViewById(R.id.recycler_view)).contains("Closing the books in three days")));
    }

    /**
     * From the launcher to the home list, as a fresh install in a new process: Robolectric gives each
     * test new preferences, but the Room singleton and SessionState outlive a test.
     */
    private static InFocusActivity home() throws Exception {
        // The NPS rows and session flags are cleared before the launch, so a prompt or loaded
        // state left by an earlier test cannot change this start.
        nps().resetNpsData();
        SessionState.getInstance().setLoaded(false);
        SessionState.getInstance().setPending(false);
        return (InFocusActivity) AppHost.home();
    }

    /** Opens the drawer and taps the row of this group, or of this tag after its group. */
    private static void drawer(InFocusActivity home, String item) throws Exception {
        ((DrawerLayout) home.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START);
        ExpandableListView list = home.findViewById(R.id.exp_navigation_drawer);
        ExpandableListAdapter menu = list.getExpandableListAdapter();
        // Within each group, its tags are searched before the group's own name. A tag tap first
        // taps its group row to expand it; e.g. "Retail" taps two rows, while "Videos" taps one.
        for (int group = 0; group < menu.getGroupCount(); group++) {
            for (int child = 0; child < menu.getChildrenCount(group); child++) {
                if (((Tag) menu.getChild(group, child)).getMenu().equals(item)) {
                    tapRow(list, ExpandableListView.getPackedPositionForGroup(group));
                    tapRow(list, ExpandableListView.getPackedPositionForChild(group, child));
                    return;
                }
            }
            if (item.equals(menu.getGroup(group))) {
                tapRow(list, ExpandableListView.getPackedPositionForGroup(group));
                return;
            }
        }
        // Reached only when no group or tag has this label.
        throw new AssertionError("No drawer row " + item);
    }

    private static void tapRow(ExpandableListView list, long packed) throws Exception {
        // Packed positions are turned into flat positions. setSelection brings the row on screen,
        // and the row view is then found relative to the first visible position.
        int pos = list.getFlatListPosition(packed);
        list.setSelection(pos);
        AppHost.waitUntil(() -> true);
        View row = list.getChildAt(pos - list.getFirstVisiblePosition());
        // Child rows are clicked directly, while group rows go through performItemClick so the
        // list's own group-click handling runs.
        if (ExpandableListView.getPackedPositionType(packed) == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
            row.performClick();
        } else {
            list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
        }
        AppHost.waitUntil(() -> true);
    }

    /** The text the notification icon draws (its badge layer). */
    private static String badge(InFocusActivity home) {
        Drawable icon = ((Toolbar) home.findViewById(R.id.toolbar)).getMenu().findItem(R.id.notification).getIcon();
        // The icon is drawn onto a 48×48 bitmap, and every piece of text the canvas drew is
        // joined, so a badge showing 4 yields "4".
        icon.setBounds(0, 0, 48, 48);
        Canvas canvas = new Canvas(Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888));
        icon.draw(canvas);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < shadowOf(canvas).getTextHistoryCount(); i++) {
            text.append(shadowOf(canvas).getDrawnTextEvent(i).text);
        }
        return text.toString();
    }

    private static Intent nextStarted() {
        // Removes the returned intent, so consecutive calls yield successive intents, or null once
        // none remain.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static NpsDataDao nps() {
        return PerspectiveDatabaseProvider.getInstance(RuntimeEnvironment.getApplication()).getDatabase().npsDataDao();
    }

    /** The NPS prompt, once the user has spent the idle timer's four minutes, seen a screen and come home. */
    private static AlertDialog npsPrompt(InFocusActivity home) throws Exception {
        // No dialog may be showing before the idle time passes.
        assertTrue(ShadowDialog.getLatestDialog() == null);
        // Advances the main looper by four minutes; the prompt then appears after a visit to Most
        // Popular and the return to Home.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4));
        footer(home, R.id.navigation_footer_most_popular_ll, MostPopularFragment.class);
        footer(home, R.id.navigation_footer_home_ll, InFocusFragment.class);
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        assertNotNull(prompt.findViewById(R.id.rating_bar));
        return (AlertDialog) prompt;
    }

    /** Taps a footer item and returns the texts its screen lists. */
    private static List<String> footer(InFocusActivity home, int item, Class<?> screen) throws Exception {
        home.findViewById(item).performClick();
        // Waits until the content is a fragment of exactly this class and has at least one item.
        assertTrue(AppHost.waitUntil(() -> AppHost.contentFragment(home) != null
                && AppHost.contentFragment(home).getClass() == screen && AppHost.contentItems(home) > 0));
        return AppHost.visibleTexts(AppHost.contentFragment(home).getView());
    }

    /** Taps the card that shows this title. */
    private static void tapCard(View list, String title) {
        View card = AppHost.findText(list, title);
        // Climbs from the text view to the nearest ancestor with a click listener, i.e. the card
        // itself.
        while (!card.hasOnClickListeners()) {
            card = (View) card.getParent();
        }
        card.performClick();
    }
}
