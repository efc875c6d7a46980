/*
 * Drives the My Preferences screen end to end under Robolectric, against a stub server that is
 * started before each test and stopped after it. Each test opens the screen from the home drawer
 * and ticks rows on its three tabs (Industries, Themes, Roles) by their text. It then presses Done
 * or Cancel and checks the ids the server stored for the user's uid, the saved flag and the result
 * handed back. All helpers keep one rule: after any click the main looper is idled, so posted work
 * has run before the next lookup or assertion.
 */
package com.tcs.perspectives.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.tcs.perspectives.AppHost;
import com.tcs.perspectives.R;
import com.tcs.perspectives.helper.SessionState;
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

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class MyPreferencesActivityTest {

    /**
     * A new server is made for every test, so stored preferences and queued failures never carry
     * from one test to the next.
     */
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
    public void doneSavesTheTicksOfAllThreeTabsAndCancelKeepsThem() throws Exception {
        Activity home = AppHost.home();
        // The uid the app stored at sign-in; the server keys each user's saved preferences by it.
        int uid = AppHost.prefs().getInt("UID", 0);
        Activity screen = openPreferences(home);
        assertEquals(List.of("Industries", "Themes", "Roles"), AppHost.visibleTexts(screen.findViewById(R.id.result_tabs)));
        // On Themes, Select All followed by Reset leaves that tab empty, so only Banking (11) and
        // every role (31, 32, 33) reach the server.
        tap(tab(screen, 0), "Banking");
        tap(tab(screen, 1), "Select All");
        tap(tab(screen, 1), "Reset");
        tap(tab(screen, 2), "Select All");
        tap(screen.getWindow().getDecorView(), "Done");
        // Done saves asynchronously and the screen finishes only once the reply is in, so this
        // wait must come before the server is read.
        assertTrue(AppHost.waitUntil(screen::isFinishing));
        assertEquals(Set.of(11, 31, 32, 33), server.preferences(uid));
        // The save request body must carry the current session token under "tok".
        assertEquals(SessionState.getToken(), new JSONObject(server.lastBody("/set-preference-list")).getString("tok"));
        assertEquals("Y", AppHost.prefs().getString("PREFERENCE_SET", null));
        assertEquals(2, shadowOf(screen).getResultCode());
        assertEquals("true", shadowOf(screen).getResultIntent().getStringExtra("SET_PREFERENCE"));

        // For You follows the new choice: the 10 of the 14 articles tagged Banking or a role, and the list's footer
        home.findViewById(R.id.navigation_footer_for_you_ll).performClick();
        // Ten matching articles plus one footer row.
        assertTrue(AppHost.waitUntil(() -> AppHost.contentItems(home) == 10 + 1));

        // Reopening reads the saved choice back, so Banking starts ticked.
        screen = openPreferences(home);
        assertTrue(((CheckBox) AppHost.findText(tab(screen, 0), "Banking")).isChecked());
        // Banking is unticked and then Cancel is pressed, so nothing must be sent: the stored set
        // stays as Done left it and the result extra is "false".
        tap(tab(screen, 0), "Banking");
        tap(screen.getWindow().getDecorView(), "Cancel");
        assertTrue(screen.isFinishing());
        assertEquals("false", shadowOf(screen).getResultIntent().getStringExtra("SET_PREFERENCE"));
        assertEquals(Set.of(11, 31, 32, 33), server.preferences(uid));
    }

    @Test
    public void storedRowsBoundAgainByScrollingAddNoSecondCopy() throws Exception {
        Activity home = AppHost.home();
        int uid = AppHost.prefs().getInt("UID", 0);
        // Leaves Banking, Sustainability and Finance Leaders stored, with nine extra tags per
        // group so each list is longer than the screen.
        saveFirstChoice(home, uid);

        Activity screen = openPreferences(home);
        // Rebinding stored rows must not add them to the outgoing list again: after all three tabs
        // are scrolled, the body still holds three options.
        for (int i = 0; i < 3; i++) {
            scrollAwayAndBack(tab(screen, i));
        }
        tap(screen.getWindow().getDecorView(), "Done");
        assertTrue(AppHost.waitUntil(screen::isFinishing));
        assertEquals(3, new JSONObject(server.lastBody("/set-preference-list")).getJSONArray("optionList").length());
        assertEquals(Set.of(11, 22, 32), server.preferences(uid));
    }

    @Test
    public void afterSelectAllOrResetRowsChangedByHandKeepTheirStateWhenBoundAgain() throws Exception {
        Activity home = AppHost.home();
        int uid = AppHost.prefs().getInt("UID", 0);
        saveFirstChoice(home, uid);

        Activity screen = openPreferences(home);
        // The expected set, traced tab by tab. Select All then untick Banking gives 12, 13 and 141
        // to 149. Reset drops the stored Sustainability, and ticking Digital Strategy gives 21.
        // Select All then untick Finance Leaders gives 31, 33 and 341 to 349.
        tap(tab(screen, 0), "Select All");
        tap(tab(screen, 0), "Banking");
        tap(tab(screen, 1), "Reset");
        tap(tab(screen, 1), "Digital Strategy");
        tap(tab(screen, 2), "Select All");
        tap(tab(screen, 2), "Finance Leaders");
        for (int i = 0; i < 3; i++) {
            scrollAwayAndBack(tab(screen, i));
        }
        // Each row changed by hand after a bulk action must keep its state when it is scrolled out
        // and bound again.
        assertEquals(List.of(false, true, false), List.of(checked(tab(screen, 0), "Banking"),
                checked(tab(screen, 1), "Digital Strategy"), checked(tab(screen, 2), "Finance Leaders")));
        tap(screen.getWindow().getDecorView(), "Done");
        assertTrue(AppHost.waitUntil(screen::isFinishing));
        // The TreeSet keeps the expected ids sorted for a readable failure message; set equality
        // ignores order.
        Set<Integer> expected = new TreeSet<>(List.of(12, 13, 21, 31, 33));
        for (int i = 1; i <= 9; i++) {
            expected.addAll(List.of(140 + i, 340 + i));
        }
        assertEquals(expected, server.preferences(uid));
    }

    @Test
    public void aRefusedSaveKeepsTheTabOpenAndAReplyAfterLeavingIsDropped() throws Exception {
        Activity home = AppHost.home();
        Activity screen = openPreferences(home);
        ViewPager pager = screen.findViewById(R.id.viewpager);
        for (int i = 0; i < 3; i++) {
            // The error panel is looked for in the tab that is current when Done is pressed, so
            // each pass first moves the pager there and lets the switch settle.
            pager.setCurrentItem(i);
            shadowOf(Looper.getMainLooper()).idle();
            // The next save reply reports failure, which must show the error layout in that tab
            // and keep the screen open.
            server.spoilNext("/set-preference-list", "false");
            tap(screen.getWindow().getDecorView(), "Done");
            View error = tab(screen, i).findViewById(R.id.lyt_something_went_wromg);
            assertTrue(AppHost.waitUntil(() -> error.getVisibility() == View.VISIBLE));
            assertFalse(screen.isFinishing());
        }

        // The user leaves the screen before the reply comes
        AppHost.tapDrawer(home, "My Preferences");
        // The drawer tap only records a start intent. The screen is built from that intent here,
        // so the test owns its controller and can destroy it.
        ActivityController<MyPreferencesActivity> controller = Robolectric.buildActivity(MyPreferencesActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        ViewPager next = controller.get().findViewById(R.id.viewpager);
        assertTrue(AppHost.waitUntil(() -> next.getAdapter() != null && next.getAdapter().getCount() == 3));
        // Counted before Done, so the wait below sees the new save request and not an earlier one.
        int saves = Collections.frequency(server.requests(), "POST /set-preference-list");
        AppHost.findText(controller.get().getWindow().getDecorView(), "Done").performClick();
        // Destroyed right after Done, so the save reply arrives for a screen that is gone.
        controller.pause().stop().destroy();
        assertTrue(AppHost.waitUntil(() -> Collections.frequency(server.requests(), "POST /set-preference-list") > saves));
        // About half a second of idling lets the late reply be delivered; the test passes only if
        // that delivery throws nothing.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Lists longer than the screen, and Banking, Sustainability and Finance Leaders saved. */
    private void saveFirstChoice(Activity home, int uid) throws Exception {
        // Nine tags per group, with ids 141 to 149, 241 to 249 and 341 to 349; the third test
        // finds the first and last of these sets on the Industries and Roles tabs.
        for (int i = 1; i <= 9; i++) {
            server.addTag("3", 140 + i, "Industry " + i);
            server.addTag("2", 240 + i, "Theme " + i);
            server.addTag("4", 340 + i, "Role " + i);
        }
        Activity screen = openPreferences(home);
        tap(tab(screen, 0), "Banking");
        tap(tab(screen, 1), "Sustainability");
        tap(tab(screen, 2), "Finance Leaders");
        tap(screen.getWindow().getDecorView(), "Done");
        assertTrue(AppHost.waitUntil(screen::isFinishing));
        // 11, 22 and 32 are the ids of the three rows ticked above.
        assertEquals(Set.of(11, 22, 32), server.preferences(uid));
    }

    /** Scrolls a tab's list to its end and back, as a user's swipes do: the rows scrolled out are bound again. */
    private static void scrollAwayAndBack(View tab) {
        RecyclerView list = tab.findViewById(R.id.industries_list);
        // 10000 pixels is more than the list's height, so each scroll reaches the end and the
        // first rows go off screen and are bound again on the way back.
        list.scrollBy(0, 10000);
        shadowOf(Looper.getMainLooper()).idle();
        list.scrollBy(0, -10000);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean checked(View root, String text) {
        // Throws ClassCastException if the view matched by the text is not a CheckBox.
        return ((CheckBox) AppHost.findText(root, text)).isChecked();
    }

    @Test
    public void aListRefusedAgainAfterAFreshTokenShowsTheRetryLayout() throws Exception {
        Activity home = AppHost.home();
        // Volley itself sends a refused request once more: two refusals, a fresh token, two more
        for (int i = 0; i < 4; i++) {
            server.failNext("/preference-list", 403);
        }
        AppHost.tapDrawer(home, "My Preferences");
        Activity screen = AppHost.followNext();
        View retry = screen.findViewById(R.id.lyt_something_went_wromg);
        assertTrue(AppHost.waitUntil(() -> retry.getVisibility() == View.VISIBLE));
        // The queued failures are used up by now, so the retry succeeds and the pager gets its
        // three tabs.
        screen.findViewById(R.id.something_btn_retry).performClick();
        ViewPager pager = screen.findViewById(R.id.viewpager);
        assertTrue(AppHost.waitUntil(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 3));
    }

    /**
     * Opens the screen from the home drawer and waits for the pager to hold three tabs before
     * handing the screen back.
     */
    private static Activity openPreferences(Activity home) throws InterruptedException {
        AppHost.tapDrawer(home, "My Preferences");
        Activity screen = AppHost.followNext();
        ViewPager pager = screen.findViewById(R.id.viewpager);
        AppHost.waitUntil(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 3);
        return screen;
    }

    private static View tab(Activity screen, int i) {
        ViewPager pager = screen.findViewById(R.id.viewpager);
        // Returns the root view of the fragment the pager's adapter gives for position i (0 to 2).
        // Lookups are scoped to one tab, so rows with the same text on other tabs are not matched.
        return ((FragmentPagerAdapter) pager.getAdapter()).getItem(i).getView();
    }

    private static void tap(View root, String text) {
        AppHost.findText(root, text).performClick();
        // Idling runs whatever the click posted to the main thread before the caller goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
