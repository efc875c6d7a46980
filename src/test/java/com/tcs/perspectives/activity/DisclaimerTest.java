/*
 * Checks the terms screen (DisclaimerActivity) against a local server, which each test starts and
 * stops in its own finally block. One test checks that an expired token is renewed and the terms
 * request retried; the other that a tablet recreated after a failed load shows the terms after a
 * retry. The failure-and-rotation setup and the certificate check come from AcceptPoliciesTest.
 */
package com.tcs.perspectives.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.tcs.perspectives.AppHost;
import com.tcs.perspectives.R;
import com.tcs.perspectives.stubs.PrcpStubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DisclaimerTest {

    @Test
    public void staleTokenIsRenewedAndTheTermsShow() throws Exception {
        PrcpStubServer server = AppHost.startServer();
        try {
            AppHost.launch();
            // A stored UID means the launch's own calls are done, so the requests counted from
            // here belong to the terms screen.
            assertTrue(AppHost.waitUntil(() -> AppHost.prefs().getInt("UID", 0) != 0));
            int before = server.requests().size();
            server.expireTokens();
            // as SettingsFragment opens it
            Activity disclaimer = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), DisclaimerActivity.class));
            WebView page = disclaimer.findViewById(R.id.webviewdiscclaimer);
            assertTrue(AppHost.waitUntil(() -> AppHost.loadedHtml(page).contains("The content is for general information")));
            // Only the requests made after the tokens expired.
            List<String> after = server.requests().subList(before, server.requests().size());
            assertEquals("POST /disclaimer", after.get(0));
            // The first request is the terms call. From the first GET /token to the end, the tail
            // must be exactly [GET /token, POST /disclaimer]: the token is renewed once and the
            // terms are fetched again once.
            assertEquals(List.of("GET /token", "POST /disclaimer"), after.subList(after.indexOf("GET /token"), after.size()));
        } finally {
            server.stop();
        }
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void aTabletTurnedAfterAFailureAsksAgainAndRetryShowsTheTerms() throws Exception {
        PrcpStubServer server = AppHost.startServer();
        try {
            // Returns a controller for a screen whose load failed and which was then recreated.
            ActivityController<DisclaimerActivity> screen = AcceptPoliciesTest.turnedAfterAFailure(DisclaimerActivity.class, server);
            screen.get().findViewById(R.id.something_btn_retry).performClick();
            WebView page = screen.get().findViewById(R.id.webviewdiscclaimer);
            assertTrue(AppHost.waitUntil(() -> AppHost.loadedHtml(page).contains("The content is for general information")));
            // After the retry the WebView is visible again, not only filled.
            assertEquals(View.VISIBLE, page.getVisibility());

            assertFalse(AcceptPoliciesTest.continuesOverABadCertificate(page));
            shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // no app takes mailto: here
            // With activity checks on, mailto: has no handler, yet the client must report it as
            // handled.
            assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "mailto:feedback@perspectives.example"));
        } finally {
            server.stop();
        }
    }
}
