/*
 * Robolectric tests of MyFirebaseMessagingService, which turns push data into notifications. Each
 * test builds RemoteMessage data by hand and calls onMessageReceived directly on a created
 * service. It then inspects the notifications, the intents behind them, the stored count and the
 * broadcasts, all through Robolectric shadows. A PrcpStubServer runs for each test because the
 * notifications point at its media URLs.
 */
package com.tcs.perspectives.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.tcs.perspectives.AppHost;
import com.tcs.perspectives.activity.AEMAuthorArticlesDetailsActivity;
import com.tcs.perspectives.activity.InFocusActivity;
import com.tcs.perspectives.activity.InfographicsActivity;
import com.tcs.perspectives.activity.NotificationActivity;
import com.tcs.perspectives.activity.YouTubeActivity;
import com.tcs.perspectives.stubs.PrcpStubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {

    private PrcpStubServer server;
    private final Application app = RuntimeEnvironment.getApplication();
    private MyFirebaseMessagingService service;

    @Before
    public void setUp() throws Exception {
        server = AppHost.startServer();
        AppHost.device();
        // Granted up front, since posting notifications needs this runtime permission from Android
        // 13.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void aPublishedItemPostsANotificationThatOpensItStoresTheCountAndUpdatesTheBadge() {
        // Each row gives the category, the asset id, the click-action suffix, the intent extra to
        // read and that extra's expected value.
        String[][] items = {
                {"article", "1001", "OPEN_ARTICLE", "AUTHOR_ARTICLE_DETAIL", "1001"},
                {"video", "1010", "OPEN_VIDEO", "YOUTUBELINK", "https://www.youtube.com/watch?v=pRcPstub0a1"},
                {"infographics", "1006", "OPEN_INFOGRAPHIC", "INFOGRAPHICS", server.baseUrl() + "/media/infographic-1.png"}};
        Class<?>[] screens = {AEMAuthorArticlesDetailsActivity.class, YouTubeActivity.class, InfographicsActivity.class};
        for (int i = 0; i < items.length; i++) {
            String[] item = items[i];
            service.onMessageReceived(message("nType", "publish", "title", "New " + item[0], "body", "Read it now",
                    "unID", "900" + i, "click_action", "com.tcs.perspectives." + item[2], "banner", server.baseUrl() + "/media/banner-1.png",
                    "assetId", item[1], "category", item[0], "nCount", String.valueOf(5 + i), "quantity", "single", "link", item[4]));
            // For a single item, the notification is posted under the asset id, for example 1001
            // for the article.
            Notification posted = notification(Integer.parseInt(item[1]));
            assertEquals("New " + item[0], posted.extras.getString(Notification.EXTRA_TITLE));
            Intent opens = shadowOf(posted.contentIntent).getSavedIntent();
            // click_action is an implicit action, so resolving the saved intent shows which
            // activity it reaches.
            assertEquals(screens[i].getName(), app.getPackageManager().resolveActivity(opens, 0).activityInfo.name);
            assertEquals(item[4], opens.getStringExtra(item[3]));
            assertEquals("900" + i, opens.getStringExtra("UNID"));
            // The message's nCount, 5, 6 and 7 in turn, is stored as NOTIFICATION_COUNT.
            assertEquals(5 + i, AppHost.prefs().getInt("NOTIFICATION_COUNT", 0));
        }
        // One INTENT_FILTER broadcast for each of the three messages.
        assertEquals(3, shadowOf(app).getBroadcastIntents().stream().filter(b -> "INTENT_FILTER".equals(b.getAction())).count());
    }

    @Test
    public void multipleOpensTheListUpgradeTheStoreOthersHomeAndNoClickActionShowsNothing() {
        service.onMessageReceived(message("nType", "publish", "title", "Twelve new stories", "unID", "9010",
                "category", "article", "assetId", "1002", "nCount", "12", "quantity", "multiple"));
        // A "multiple" message is posted under id 0 and opens the notification list.
        assertEquals(NotificationActivity.class.getName(), opened(0).getComponent().getClassName());
        service.onMessageReceived(message("nType", "upgrade", "title", "Update the app", "unID", "9011"));
        // Each of these messages replaces the id-0 notification, so opened(0) reflects the latest
        // one.
        Intent store = opened(0);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.tcs.perspectives", store.getDataString());
        service.onMessageReceived(message("nType", "news", "title", "Hello", "unID", "9012"));
        assertEquals(InFocusActivity.class.getName(), opened(0).getComponent().getClassName());
        assertEquals("9012", opened(0).getStringExtra("UNID"));

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Clearing everything first means the empty check below sees only what the last message
        // posted.
        manager.cancelAll();
        // A message with no click_action and category "blog" must post nothing.
        service.onMessageReceived(message("nType", "publish", "title", "No action", "assetId", "1003",
                "category", "blog", "nCount", "3", "quantity", "single"));
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
    }

    private static RemoteMessage message(String... pairs) {
        // Keys and values alternate. An odd count of strings throws at pairs[i + 1].
        Bundle data = new Bundle();
        for (int i = 0; i < pairs.length; i += 2) {
            data.putString(pairs[i], pairs[i + 1]);
        }
        return new RemoteMessage(data);
    }

    private Notification notification(int id) {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Reads the notification posted under this id from the shadow manager.
        return shadowOf(manager).getNotification(id);
    }

    private Intent opened(int id) {
        // The intent saved inside the notification's content PendingIntent. This fails with a
        // NullPointerException if nothing was posted under the id.
        return shadowOf(notification(id).contentIntent).getSavedIntent();
    }
}
