/*
 * Robolectric test of the Settings screen against a PrcpStubServer started before each test and
 * stopped after it. It flips the notification switch and checks that the switch, the stored
 * NOTIFICATION_STATUS preference and the stub's record agree. It also checks that every kind of
 * refusal turns the switch back off, and that the privacy and disclaimer rows open their
 * activities.
 */
package com.tcs.perspectives.author;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.Switch;

import com.tcs.perspectives.AppHost;
import com.tcs.perspectives.R;
import com.tcs.perspectives.activity.DisclaimerActivity;
import com.tcs.perspectives.activity.PrivacyPolicyActivity;
import com.tcs.perspectives.stubs.PrcpStubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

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
    public void theSwitchKeepsWhatTheServerTookAndSetsARefusalBackOnce() throws Exception {
        Activity home = AppHost.home();
        // The device's uid is read before the screen opens, so that the stub's per-uid
        // notification flag can be checked later.
        int uid = AppHost.prefs().getInt("UID", 0);
        AppHost.tapDrawer(home, "Settings");
        assertTrue(AppHost.contentFragment(home) instanceof SettingsFragment);
        assertTrue(AppHost.visibleTexts(home.findViewById(R.id.content_frame)).contains("Version 1.0"));
        Switch notifications = home.findViewById(R.id.switch1);
        // The stub creates every account with notifications on, so the switch starts checked.
        assertTrue(notifications.isChecked());

        notifications.performClick();
        assertTrue(AppHost.waitUntil(() -> "N".equals(AppHost.prefs().getString("NOTIFICATION_STATUS", null))));
        assertFalse(server.notificationsOn(uid));

        // No push token on this device: the server refuses to switch on
        notifications.performClick();
        assertTrue(AppHost.waitUntil(() -> !notifications.isChecked()));
        // Runs the main looper for about a second (100 passes of 10 ms), long enough for any retry
        // of the refused request to show up.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Two POSTs in all, one per click, prove that the refusal was not retried.
        assertEquals(2, Collections.frequency(server.requests(), "POST /notification-action"));
        assertFalse(notifications.isChecked());
        assertEquals("N", AppHost.prefs().getString("NOTIFICATION_STATUS", null));

        // An HTTP error, or a 403 that outlasts a new token, is a refusal too
        for (int status : new int[]{500, 403}) {
            server.failPosts("/notification-action", status);
            notifications.performClick();
            // The switch turns on as soon as it is clicked, before the reply comes. The wait that
            // follows checks that the failure turns it back off.
            assertTrue(notifications.isChecked());
            assertTrue(AppHost.waitUntil(() -> !notifications.isChecked()));
        }
        // Status 0 removes the forced failure for later requests.
        server.failPosts("/notification-action", 0);

        home.findViewById(R.id.privacy).performClick();
        assertEquals(PrivacyPolicyActivity.class.getName(), nextStarted());
        home.findViewById(R.id.disclaimer).performClick();
        assertEquals(DisclaimerActivity.class.getName(), nextStarted());
    }

    /**
     * Takes the next activity intent that the app queued. Each call uses one intent, so the calls
     * must follow the order of the clicks.
     */
    private static String nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName();
    }
}
