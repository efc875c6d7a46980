/*
 * Robolectric tests of DataSyncService, the uploader of usage analytics, against a PrcpStubServer
 * started before each test and stopped after it. Actions and reading times the app records are
 * stored in Room, posted to the stub's analytics call and then deleted locally. The tests check
 * that an expired token still lets the rows arrive and that repeated starts leave no extra timer.
 * They also check that a reply deletes only the rows its own sync sent, and that logins report a
 * failure when the server is gone.
 */
package com.tcs.perspectives.service;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.tcs.perspectives.AppHost;
import com.tcs.perspectives.R;
import com.tcs.perspectives.activity.AEMAuthorArticlesDetailsActivity;
import com.tcs.perspectives.helper.HelperUtils;
import com.tcs.perspectives.room.PerspectiveAppDatabase;
import com.tcs.perspectives.room.PerspectiveDatabaseProvider;
import com.tcs.perspectives.stubs.PrcpStubServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class DataSyncServiceTest {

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
    public void actionsAndReadingTimesGoUpThenLeaveRoomAfterALoginAgain() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Activity home = AppHost.home();
        int uid = AppHost.prefs().getInt("UID", 0);
        AppHost.contentFragment(home).getView().findViewById(R.id.lyt).performClick();
        Intent article = shadowOf(app).getNextStartedActivity();
        // The article screen is taken through its whole lifecycle. The asset id check below shows
        // that this leaves a reading-time row for that article.
        Robolectric.buildActivity(AEMAuthorArticlesDetailsActivity.class, article).setup().pause().stop().destroy();

        PerspectiveAppDatabase database = PerspectiveDatabaseProvider.getInstance(app).getDatabase();
        // Every row now in the two Room tables must reach the stub, so their total is what the
        // stub should hold afterwards.
        int rows = database.appActionDao().getAll().size() + database.articleAnalyticsDao().getAll().size();
        // The stand-in refuses the first post (403): rows reach it only through a login again
        server.expireTokens();
        // Opening the article queued a start of DataSyncService, and that intent is used to start
        // the service by hand.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(DataSyncService.class.getName(), start.getComponent().getClassName());
        // Start flags 0 and start id 1.
        ServiceController<DataSyncService> sync = Robolectric.buildService(DataSyncService.class, start).create().startCommand(0, 1);
        try {
            // Done only when the stub holds exactly the counted rows and both local tables are
            // empty.
            assertTrue(AppHost.waitUntil(() -> server.analyticsRows().size() == rows
                    && database.appActionDao().getAll().isEmpty() && database.articleAnalyticsDao().getAll().isEmpty()));
        } finally {
            // Destroying the service in finally stops its timer even when the wait fails.
            sync.destroy();
        }
        List<JSONObject> received = server.analyticsRows();
        assertTrue(received.toString().contains("\"action\":\"infocus\""));
        assertTrue(received.toString().contains("\"assetId\":\"" + article.getStringExtra("AUTHOR_ARTICLE_DETAIL") + "\""));
        // The stub tags each row with the uid from the request body, so this shows the app sent
        // its own uid.
        assertEquals(uid, received.get(0).getInt("uid"));
    }

    @Test
    public void aSecondStartCommandLeavesOneTimerWhichDestroyEnds() throws Exception {
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        // Two start commands on one instance, then destroy. No new "Timer-" thread may outlive
        // this.
        Robolectric.buildService(DataSyncService.class).create().startCommand(0, 1).startCommand(0, 2).destroy();
        // java.util.Timer runs on a thread named "Timer-N", which ends once the timer is cancelled
        assertTrue(AppHost.waitUntil(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getName().startsWith("Timer-") && !before.contains(t))));
    }

    @Test
    public void aReplyDeletesOnlyTheRowsItsSyncSentAndLoginsTellTheirCallersOfAFailure() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PerspectiveAppDatabase database = PerspectiveDatabaseProvider.getInstance(app).getDatabase();
        // One slot for each login callback. A slot stays null until its callback runs.
        Boolean[] results = new Boolean[3];
        new HelperUtils(app).login(result -> results[0] = result);
        assertTrue(AppHost.waitUntil(() -> Boolean.TRUE.equals(results[0])));
        // The service is created but not started, so each sync runs only when sendUsageAnalytics
        // is called here.
        DataSyncService sync = Robolectric.buildService(DataSyncService.class).create().get();
        HelperUtils.recordAction(app, "first sync");
        sync.sendUsageAnalytics();
        // The first post's reply waits on the main looper while a second sync, with one more row,
        // fails to reach the stopped stand-in
        for (long end = System.currentTimeMillis() + 15000; (server.analyticsRows().isEmpty() || shadowOf(getMainLooper()).isIdle())
                && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
        }
        HelperUtils.recordAction(app, "second sync");
        // With the server stopped, the second sync and both logins fail to connect.
        server.stop();
        sync.sendUsageAnalytics();
        new HelperUtils(app).login(result -> results[1] = result);
        new HelperUtils(app).loginWithActivity(Robolectric.buildActivity(Activity.class).get(), result -> results[2] = result);
        // The first reply removes the "first sync" row. The "second sync" row, sent only by the
        // failed sync, must stay.
        assertTrue(AppHost.waitUntil(() -> results[1] != null && results[2] != null
                && database.appActionDao().getAll().stream().noneMatch(a -> a.getAppActionName().equals("first sync"))));
        assertTrue(database.appActionDao().getAll().stream().anyMatch(a -> a.getAppActionName().equals("second sync")));
        assertEquals(Boolean.FALSE, results[1]);
        assertEquals(Boolean.FALSE, results[2]);
    }
}
