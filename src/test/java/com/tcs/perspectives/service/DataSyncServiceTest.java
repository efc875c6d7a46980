package com.tcs.perspectives.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.tcs.perspectives.AppHost;
import com.tcs.perspectives.R;
import com.tcs.perspectives.activity.AEMAuthorArticlesDetailsActivity;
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
        Robolectric.buildActivity(AEMAuthorArticlesDetailsActivity.class, article).setup().pause().stop().destroy();

        PerspectiveAppDatabase database = PerspectiveDatabaseProvider.getInstance(app).getDatabase();
        int rows = database.appActionDao().getAll().size() + database.articleAnalyticsDao().getAll().size();
        // The stand-in refuses the first post (403): rows reach it only through a login again
        server.expireTokens();
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(DataSyncService.class.getName(), start.getComponent().getClassName());
        ServiceController<DataSyncService> sync = Robolectric.buildService(DataSyncService.class, start).create().startCommand(0, 1);
        try {
            assertTrue(AppHost.waitUntil(() -> server.analyticsRows().size() == rows
                    && database.appActionDao().getAll().isEmpty() && database.articleAnalyticsDao().getAll().isEmpty()));
        } finally {
            sync.destroy();
        }
        List<JSONObject> received = server.analyticsRows();
        assertTrue(received.toString().contains("\"action\":\"infocus\""));
        assertTrue(received.toString().contains("\"assetId\":\"" + article.getStringExtra("AUTHOR_ARTICLE_DETAIL") + "\""));
        assertEquals(uid, received.get(0).getInt("uid"));
    }
}
