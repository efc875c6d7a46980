/*
 * Checks where an app launch takes the device against a stub server whose replies each test bends:
 * spoiled bodies, HTTP errors, downtime, a stopped server or no network. Each test starts a launch
 * through AppHost and follows the activities it opens in turn. It asserts the screen it lands on
 * (terms, home, retry, downtime or no-internet). It also checks what preferences hold: the UID the
 * server assigned to the device ID, and the session cookies. agreeOnFirstRun completes the terms
 * once, leaving state that later launches or offline starts build on.
 */
package com.tcs.perspectives.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.webkit.WebView;

import com.tcs.perspectives.AppHost;
import com.tcs.perspectives.R;
import com.tcs.perspectives.stubs.PrcpStubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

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
    public void freshInstallGoesToTheTermsWithTheAssignedUid() throws Exception {
        AppHost.launch();
        Activity next = AppHost.followNext();
        assertTrue(next instanceof AcceptPoliciesActivity);
        // The UID saved on a fresh install is the one the server assigned to this device ID.
        assertEquals(server.uidOf(AppHost.DEVICE_ID).intValue(), AppHost.prefs().getInt("UID", 0));
    }

    @Test
    public void relaunchAfterAcceptingTheTermsGoesHomeWithTheSameUid() throws Exception {
        agreeOnFirstRun();
        // Saved before relaunching so the test can show that a second launch keeps the same UID on
        // both sides.
        int uid = AppHost.prefs().getInt("UID", 0);
        AppHost.launch();
        Activity next = AppHost.followNext();
        // A relaunch skips the terms, and home is opened with isSoftLaunch set to true.
        assertTrue(next instanceof InFocusActivity && next.getIntent().getBooleanExtra("isSoftLaunch", false));
        assertEquals(uid, AppHost.prefs().getInt("UID", 0));
        assertEquals(uid, server.uidOf(AppHost.DEVICE_ID).intValue());
    }

    @Test
    public void failedLaunchOpensRetryWhoseButtonRelaunchesAndKeepsTheSessionCookies() throws Exception {
        // A "false" reply to the next launch sends the app to the retry screen instead of the
        // terms.
        server.spoilNext("/launch", "false");
        AppHost.launch();
        Activity retry = AppHost.followNext();
        assertTrue(retry instanceof RetryActivity);
        // Captured before retrying; the retry must reuse this session, so the stored string stays
        // the same afterwards.
        String cookies = AppHost.prefs().getString("COOKIES", null);
        assertTrue(cookies.contains("JSESSIONID"));
        retry.findViewById(R.id.btn_retry).performClick();
        assertTrue(AppHost.followNext() instanceof AcceptPoliciesActivity);
        assertEquals(server.uidOf(AppHost.DEVICE_ID).intValue(), AppHost.prefs().getInt("UID", 0));
        assertEquals(cookies, AppHost.prefs().getString("COOKIES", null));
    }

    @Test
    public void retryMovesOnWithoutCrashingWhenTheReplyIsNotTrue() throws Exception {
        server.spoilNext("/launch", "false");
        // Two spoiled replies: the launch behind the retry button also gets "false", and the test
        // requires only that it still moves on to the terms.
        server.spoilNext("/launch", "false");
        AppHost.launch();
        Activity retry = AppHost.followNext();
        retry.findViewById(R.id.btn_retry).performClick();
        assertTrue(AppHost.followNext() instanceof AcceptPoliciesActivity);
    }

    @Test
    public void downtimeScreenRelaunchesWhenTheUserComesBackToIt() throws Exception {
        server.setDown(true);
        AppHost.launch();
        Intent intent = nextIntent();
        assertEquals(DownTimeActivity.class.getName(), intent.getComponent().getClassName());
        // The downtime screen is built by hand from the captured intent so its lifecycle can be
        // driven directly.
        ActivityController<DownTimeActivity> downtime = Robolectric.buildActivity(DownTimeActivity.class, intent).setup();
        assertTrue(AppHost.visibleTexts(downtime.get().getWindow().getDecorView())
                .contains(downtime.get().getString(R.string.txt_down_time)));
        server.setDown(false);
        // Bringing the screen back through restart and resume launches again; with the server up,
        // it reaches the terms with a UID and a session cookie.
        downtime.pause().stop().restart().start().resume();
        assertTrue(AppHost.followNext() instanceof AcceptPoliciesActivity);
        assertEquals(server.uidOf(AppHost.DEVICE_ID).intValue(), AppHost.prefs().getInt("UID", 0));
        assertTrue(AppHost.prefs().getString("COOKIES", "").contains("JSESSIONID"));
    }

    @Test
    public void offlineWithoutCacheShowsNoInternetUntilConnected() throws Exception {
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // Kept so the network can be restored later in the test.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        AppHost.launch();
        Activity offline = AppHost.followNext();
        assertTrue(offline instanceof NoInternetActivity);
        assertTrue(AppHost.visibleTexts(offline.getWindow().getDecorView())
                .contains(offline.getString(R.string.txt_no_internet_connection)));
        // An empty request log shows that the network check happens before any server call.
        assertTrue(server.requests().isEmpty());
        shadowOf(connectivity).setActiveNetworkInfo(network);
        // The connectivity broadcast makes the offline screen open the splash and finish itself;
        // the launch then continues to the terms.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(AppHost.followNext() instanceof SplashActivity);
        assertTrue(offline.isFinishing());
        Activity terms = AppHost.followNext();
        WebView termsPage = terms.findViewById(R.id.webviewdiscclaimer);
        // The terms text is waited for before Agree is tapped.
        assertTrue(AppHost.waitUntil(() -> AppHost.loadedHtml(termsPage).contains("The content is for general information")));
        terms.findViewById(R.id.Agreedisclaimer).performClick();
        assertTrue(AppHost.followNext() instanceof InFocusActivity);
        assertEquals(server.uidOf(AppHost.DEVICE_ID).intValue(), AppHost.prefs().getInt("UID", 0));
        assertTrue(server.termsAccepted(AppHost.prefs().getInt("UID", 0)));
    }

    @Test
    public void noInternetLeftBeforeTheConnectionReturnsOpensNothingLater() throws Exception {
        // The screen is destroyed before the broadcast, so the "CONNECTED" message must not start
        // any activity.
        Robolectric.buildActivity(NoInternetActivity.class).setup().pause().stop().destroy();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("broadCastName").putExtra("message", "CONNECTED"));
        AppHost.waitUntil(() -> true);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void offlineLaunchOpensHomeFromTheCacheOfAnEarlierRun() throws Exception {
        // Starting home from the first-run intent lets it fill the menu and in-focus caches in
        // preferences.
        AppHost.start(agreeOnFirstRun());
        assertTrue(AppHost.waitUntil(() -> AppHost.prefs().contains("MENU_CACHE_DATA")
                && AppHost.prefs().contains("INFOCUS_CACHE_DATA")));
        // With the server stopped and the network gone, home can only be filled from those caches.
        server.stop();
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        AppHost.launch();
        Activity home = AppHost.followNext();
        assertTrue(home instanceof InFocusActivity);
        assertTrue(AppHost.waitUntil(() -> AppHost.contentItems(home) > 0));
    }

    @Test
    public void malformedTokenOrLaunchReplyShowsTheRetryPanel() throws Exception {
        server.spoilNext("/token", null);
        // Each spoiled reply is used up by one attempt: the first fails on the token reply, and
        // the first retry fails on the launch reply. So the panel shows twice, and only the second
        // retry reaches the terms.
        server.spoilNext("/launch", null);
        Activity splash = AppHost.launch();
        View panel = splash.findViewById(R.id.lyt_something_went_wromg);
        assertTrue(AppHost.waitUntil(() -> panel.getVisibility() == View.VISIBLE));
        splash.findViewById(R.id.something_btn_retry).performClick();
        assertTrue(AppHost.waitUntil(() -> server.requests().contains("POST /launch") && panel.getVisibility() == View.VISIBLE));
        splash.findViewById(R.id.something_btn_retry).performClick();
        assertTrue(AppHost.followNext() instanceof AcceptPoliciesActivity);
    }

    @Test
    public void aLaunchFailingWithAServerErrorShowsTheRetryPanel() throws Exception {
        // A 500 from the launch shows the in-place retry panel, not the retry screen.
        server.failNext("/launch", 500);
        Activity splash = AppHost.launch();
        View panel = splash.findViewById(R.id.lyt_something_went_wromg);
        assertTrue(AppHost.waitUntil(() -> panel.getVisibility() == View.VISIBLE));
        splash.findViewById(R.id.something_btn_retry).performClick();
        assertTrue(AppHost.followNext() instanceof AcceptPoliciesActivity);
    }

    /** A first run: the terms screen, Agree, and the intent it opens home with. */
    private Intent agreeOnFirstRun() throws InterruptedException {
        // The home intent is returned rather than started, so callers choose whether to run home.
        AppHost.launch();
        AppHost.followNext().findViewById(R.id.Agreedisclaimer).performClick();
        Intent home = nextIntent();
        assertTrue(server.termsAccepted(AppHost.prefs().getInt("UID", 0)));
        return home;
    }

    private static Intent nextIntent() throws InterruptedException {
        Intent[] next = new Intent[1];
        // Polls for the next started activity, keeping it in a one-element array that the lambda
        // can write to.
        AppHost.waitUntil(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return next[0];
    }
}
