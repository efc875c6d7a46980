/*
 * Exercises the notification list screen under Robolectric, with a stub server holding four
 * notifications to which each test adds eight more. The first test opens the list from the home
 * menu and checks that opening clears both the stored unread count and the system tray. It then
 * pages from 10 to 12 items by scrolling and follows two items to their screens while the server
 * records them as read. The second test runs on a large-screen configuration: a failed first load,
 * a retry, a new intent and a recreation must not double the list, and paging must resume at
 * offset 10.
 */
package com.tcs.perspectives.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.tcs.perspectives.AppHost;
import com.tcs.perspectives.R;
import com.tcs.perspectives.helper.NotificationHelper;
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

@RunWith(RobolectricTestRunner.class)
public class NotificationActivityTest {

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
    public void openingTheListClearsTheCountAndTheTrayPagesAndATapOpensTheItem() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // eight older notifications besides the stand-in's four: a page of 10, then 2;
        // the cards carry unID only, as the stand-in sends them
        for (int i = 0; i < 8; i++) {
            // Notification ids run from 950 to 957, and article ids cycle through 1010 to 1014 by
            // i mod 5.
            server.addNotification(new JSONObject().put("unID", "95" + i).put("articleId", "101" + (i % 5))
                    .put("date", "2024-01-0" + (i + 1) + " 10:00:00"));
        }
        Activity home = AppHost.home();
        // Eight added plus the server's four, so the home screen stores 12 as the unread count.
        assertEquals(12, AppHost.prefs().getInt("NOTIFICATION_COUNT", 0));
        // Posts one system notification so the test can check that opening the list removes it.
        NotificationHelper.showNotification(app, "New story", "Read it now", new Intent(app, InFocusActivity.class));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(manager).size());
        // the system keeps the connectivity broadcast sticky
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));

        shadowOf(home).clickMenuItem(R.id.notification);
        Activity list = AppHost.followNext();
        assertTrue(list instanceof NotificationActivity);
        RecyclerView items = list.findViewById(R.id.recycler_view);
        // Pages hold 10, so the 12 items arrive as 10 and then 2.
        AppHost.waitUntil(() -> items.getAdapter().getItemCount() == 10);
        assertEquals(10, items.getAdapter().getItemCount());
        // Read with -1 as the default, so a missing key fails the check instead of passing as 0.
        assertEquals(0, AppHost.prefs().getInt("NOTIFICATION_COUNT", -1));
        assertEquals(0, shadowOf(manager).size());
        AppHost.scrollToBottom(list.findViewById(R.id.nested));
        AppHost.waitUntil(() -> items.getAdapter().getItemCount() == 12);
        assertEquals(12, items.getAdapter().getItemCount());
        // the oldest: notification 950 of video 1010, a YouTube link, marked read as it opens
        items.getLayoutManager().findViewByPosition(11).performClick();
        assertTrue(AppHost.followNext() instanceof YouTubeActivity);
        assertTrue(AppHost.waitUntil(() -> server.readNotifications(AppHost.prefs().getInt("UID", 0)).contains("950")));
        // the newest first: article 1001 of notification 9001, opened and marked read
        items.getLayoutManager().findViewByPosition(0).performClick();
        Activity article = AppHost.followNext();
        assertTrue(article instanceof AEMAuthorArticlesDetailsActivity);
        assertEquals("1001", article.getIntent().getStringExtra("AUTHOR_ARTICLE_DETAIL"));
        // The article title arrives by a request of its own, hence the wait before the assertion.
        AppHost.waitUntil(() -> AppHost.visibleTexts(article.getWindow().getDecorView())
                .contains("Rethinking the branch for a mobile-first bank"));
        assertTrue(AppHost.visibleTexts(article.getWindow().getDecorView()).contains("Rethinking the branch for a mobile-first bank"));
        assertTrue(server.readNotifications(AppHost.prefs().getInt("UID", 0)).contains("9001"));
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void aTabletRotatedAfterANewIntentShowsTheNewListOnceAndFetchesThePageAfterIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (int i = 0; i < 8; i++) {
            server.addNotification(new JSONObject().put("unID", "95" + i).put("articleId", "101" + (i % 5))
                    .put("date", "2024-01-0" + (i + 1) + " 10:00:00"));
        }
        AppHost.home();
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppHost.waitUntil(() -> true);
        // The first article-list reply lacks success, so the screen shows its retry panel before
        // any item.
        server.spoilNext("/article-list", null); // a first reply without success: the retry panel
        Intent intent = new Intent(app, NotificationActivity.class);
        ActivityController<NotificationActivity> screen = Robolectric.buildActivity(NotificationActivity.class, intent).setup();
        View retry = screen.get().findViewById(R.id.lyt_something_went_wromg);
        assertTrue(AppHost.waitUntil(() -> retry.getVisibility() == View.VISIBLE));
        retry.findViewById(R.id.something_btn_retry).performClick();
        RecyclerView items = screen.get().findViewById(R.id.recycler_view);
        assertTrue(AppHost.waitUntil(() -> items.getAdapter().getItemCount() == 10));
        // A new intent to the open screen must reload without appending: the count stays 10, not
        // 20.
        screen.newIntent(intent); // a push opens the list again
        assertTrue(AppHost.waitUntil(() -> items.getAdapter().getItemCount() == 10));

        // After recreation the list still holds ten items, and the scroll's request asks from
        // offset 10, not from 0 or 20.
        screen.recreate();
        RecyclerView shown = screen.get().findViewById(R.id.recycler_view);
        assertEquals(10, shown.getAdapter().getItemCount());
        AppHost.scrollToBottom(screen.get().findViewById(R.id.nested));
        assertTrue(AppHost.waitUntil(() -> shown.getAdapter().getItemCount() == 12));
        assertEquals(10, new JSONObject(server.lastBody("/article-list")).getInt("offset"));
    }
}
