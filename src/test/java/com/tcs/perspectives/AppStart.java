package com.tcs.perspectives;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.tcs.perspectives.activity.AcceptPoliciesActivity;
import com.tcs.perspectives.activity.InFocusActivity;
import com.tcs.perspectives.stubs.PrcpStubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start example (README): starts the backend stand-in, launches the app from its launcher intent
 * and prints each screen it opens until the home screen lists articles. On the terms screen it taps
 * Agree, as a user would on a first start.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void startTheApp() throws Exception {
        PrcpStubServer server = AppHost.startServer();
        try {
            Activity screen = AppHost.launch();
            while (screen != null) {
                Activity shown = screen;
                AppHost.waitUntil(() -> shown.isFinishing() || (shown instanceof InFocusActivity
                        && AppHost.contentItems(shown) > 0));
                System.out.println("SCREEN " + AppHost.describe(shown));
                if (shown instanceof InFocusActivity) {
                    break;
                }
                if (shown instanceof AcceptPoliciesActivity) {
                    System.out.println("TAP Agree");
                    shown.findViewById(R.id.Agreedisclaimer).performClick();
                }
                screen = AppHost.followNext();
            }
            assertTrue(screen instanceof InFocusActivity && AppHost.contentItems(screen) > 0);
        } finally {
            server.stop();
        }
    }
}
