/*
 * Robolectric tests of the terms and privacy-policy screens against the stub server. They cover
 * the path through Agree, the handling of a bad certificate and a mailto link, and recovery from
 * failed requests through retry and recreation on a tablet configuration. The static helpers build
 * the failing, turned terms screen, detect the retry layout, count disclaimer POSTs, and simulate
 * an SSL error with a tap on the dialog's positive button.
 */
package com.tcs.perspectives.activity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

import com.tcs.perspectives.AppHost;
import com.tcs.perspectives.R;
import com.tcs.perspectives.room.AppActionEntity;
import com.tcs.perspectives.room.PerspectiveDatabaseProvider;
import com.tcs.perspectives.stubs.PrcpStubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class AcceptPoliciesTest {

    @Test
    public void termsShowWithThePrivacyLinkAndAgreeOpensHome() throws Exception {
        PrcpStubServer server = AppHost.startServer();
        try {
            AppHost.launch();
            // The first screen the launch flow starts after the launcher activity is the terms
            // screen.
            Activity terms = AppHost.followNext();
            WebView termsPage = terms.findViewById(R.id.webviewdiscclaimer);
            // The terms arrive over the network, so the test waits until the WebView has been
            // given them.
            assertTrue(AppHost.waitUntil(() -> AppHost.loadedHtml(termsPage).contains("The content is for general information")));

            terms.findViewById(R.id.p_policy).performClick();
            Activity privacy = AppHost.followNext();
            assertTrue(privacy instanceof PrivacyPolicyActivity);
            WebView policyPage = privacy.findViewById(R.id.webview);
            assertTrue(AppHost.waitUntil(() -> AppHost.loadedHtml(policyPage).contains("We never sell this data.")));

            terms.findViewById(R.id.Agreedisclaimer).performClick();
            // Agree finishes the screen only after its server call succeeds, hence the wait.
            assertTrue(AppHost.waitUntil(terms::isFinishing));
            assertEquals(InFocusActivity.class.getName(),
                    shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
            // The stub records acceptance per UID, and this UID is the one the app stored in
            // prefs.
            assertTrue(server.termsAccepted(AppHost.prefs().getInt("UID", 0)));
            assertEquals("false", AppHost.prefs().getString("FRESH_INSTALLED", null));
            assertTrue(PerspectiveDatabaseProvider.getInstance(terms).getDatabase().appActionDao().getAll().stream()
                    .map(AppActionEntity::getAppActionName).collect(Collectors.toList()).contains("install"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void termsAndPolicyGoNoFurtherOverABadCertificateAndAMailLinkWithNoMailAppIsNoCrash() throws Exception {
        PrcpStubServer server = AppHost.startServer();
        try {
            AppHost.launch();
            Activity terms = AppHost.followNext();
            Activity privacy = AppHost.start(new Intent(terms, PrivacyPolicyActivity.class));
            // With activity checks on, starting an activity that nothing resolves throws, so the
            // mailto tap below fails the test if the app lets that escape.
            shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // no app takes mailto: here
            for (WebView page : List.<WebView>of(terms.findViewById(R.id.webviewdiscclaimer), privacy.findViewById(R.id.webview))) {
                // Continue on the certificate dialog must not let the load proceed on either page.
                assertFalse(continuesOverABadCertificate(page));
                // true means the page does not load the mailto URL itself.
                assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "mailto:privacy@perspectives.example"));
            }
        } finally {
            server.stop();
        }
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void failedRequestsOfferRetryAndATurnedTabletAsksAgain() throws Exception {
        PrcpStubServer server = AppHost.startServer();
        try {
            ActivityController<AcceptPoliciesActivity> terms = turnedAfterAFailure(AcceptPoliciesActivity.class, server);
            terms.get().findViewById(R.id.something_btn_retry).performClick();
            WebView termsPage = terms.get().findViewById(R.id.webviewdiscclaimer);
            assertTrue(AppHost.waitUntil(() -> AppHost.loadedHtml(termsPage).contains("The content is for general information")));
            // Two failed requests from turnedAfterAFailure plus the one sent by retry.
            assertEquals(3, disclaimerRequests(server));

            // Only one failure is queued, so the request the recreated policy screen sends
            // succeeds.
            server.failNext("/privacy-policy", 500);
            ActivityController<PrivacyPolicyActivity> privacy = Robolectric.buildActivity(PrivacyPolicyActivity.class).setup();
            assertTrue(AppHost.waitUntil(() -> retryShown(privacy.get())));
            privacy.recreate();
            WebView policyPage = privacy.get().findViewById(R.id.webview);
            assertTrue(AppHost.waitUntil(() -> AppHost.loadedHtml(policyPage).contains("We never sell this data.")));

            // Agree's own request fails once and shows retry on the terms screen; the retry then
            // succeeds and finishes it.
            server.failNext("/accept-disclaimer", 500);
            terms.get().findViewById(R.id.Agreedisclaimer).performClick();
            assertTrue(AppHost.waitUntil(() -> retryShown(terms.get())));
            terms.get().findViewById(R.id.something_btn_retry).performClick();
            assertTrue(AppHost.waitUntil(terms.get()::isFinishing));
            assertTrue(server.termsAccepted(AppHost.prefs().getInt("UID", 0)));
        } finally {
            server.stop();
        }
    }

    /**
     * Opens a terms screen on a tablet whose disclaimer request fails, turns it before any terms
     * came, and waits until the turned screen has asked once more and offers retry.
     */
    static <T extends Activity> ActivityController<T> turnedAfterAFailure(Class<T> screenClass, PrcpStubServer server) throws InterruptedException {
        AppHost.launch();
        // Waits for the launch flow to store a nonzero UID before queuing failures for the screen
        // built next.
        assertTrue(AppHost.waitUntil(() -> AppHost.prefs().getInt("UID", 0) != 0));
        // Two failures: one for the screen's first request and one for the request the recreated
        // screen sends.
        server.failNext("/disclaimer", 500);
        server.failNext("/disclaimer", 500);
        ActivityController<T> screen = Robolectric.buildActivity(screenClass).setup();
        assertTrue(AppHost.waitUntil(() -> retryShown(screen.get())));
        screen.recreate();
        // A count of exactly 2 shows the recreated screen asked again rather than only keeping the
        // earlier error.
        assertTrue(AppHost.waitUntil(() -> disclaimerRequests(server) == 2 && retryShown(screen.get())));
        return screen;
    }

    static boolean retryShown(Activity screen) {
        return screen.findViewById(R.id.lyt_something_went_wromg).getVisibility() == View.VISIBLE;
    }

    static long disclaimerRequests(PrcpStubServer server) {
        // The stub logs each request as method and path, so this counts POSTs to /disclaimer.
        return server.requests().stream().filter("POST /disclaimer"::equals).count();
    }

    /** Reports a bad certificate to the page's client, taps Continue on the dialog, and tells whether the load went on. */
    static boolean continuesOverABadCertificate(WebView page) {
        // An array, so the anonymous handler can set the flag the method returns.
        boolean[] proceeded = {false};
        SslErrorHandler handler = new SslErrorHandler() {
            @Override
            public void proceed() {
                proceeded[0] = true;
            }

            @Override
            public void cancel() {
            }
        };
        // An untrusted-CA error for a local address, delivered straight to the client the page
        // registered.
        shadowOf(page).getWebViewClient().onReceivedSslError(page, handler, new SslError(SslError.SSL_UNTRUSTED,
                new SslCertificate("127.0.0.1", "Unknown CA", new Date(), new Date()), "https://127.0.0.1/"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs what the click posted to the main looper before the flag is read.
        shadowOf(getMainLooper()).idle();
        return proceeded[0];
    }
}
