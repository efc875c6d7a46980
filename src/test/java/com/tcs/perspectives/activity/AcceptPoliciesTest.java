package com.tcs.perspectives.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import com.tcs.perspectives.AppHost;
import com.tcs.perspectives.R;
import com.tcs.perspectives.room.AppActionEntity;
import com.tcs.perspectives.room.PerspectiveDatabaseProvider;
import com.tcs.perspectives.stubs.PrcpStubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class AcceptPoliciesTest {

    @Test
    public void termsShowWithThePrivacyLinkAndAgreeOpensHome() throws Exception {
        PrcpStubServer server = AppHost.startServer();
        try {
            AppHost.launch();
            Activity terms = AppHost.followNext();
            WebView termsPage = terms.findViewById(R.id.webviewdiscclaimer);
            assertTrue(AppHost.waitUntil(() -> AppHost.loadedHtml(termsPage).contains("The content is for general information")));

            terms.findViewById(R.id.p_policy).performClick();
            Activity privacy = AppHost.followNext();
            assertTrue(privacy instanceof PrivacyPolicyActivity);
            WebView policyPage = privacy.findViewById(R.id.webview);
            assertTrue(AppHost.waitUntil(() -> AppHost.loadedHtml(policyPage).contains("We never sell this data.")));

            terms.findViewById(R.id.Agreedisclaimer).performClick();
            assertTrue(AppHost.waitUntil(terms::isFinishing));
            assertEquals(InFocusActivity.class.getName(),
                    shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
            assertTrue(server.termsAccepted(AppHost.prefs().getInt("UID", 0)));
            assertEquals("false", AppHost.prefs().getString("FRESH_INSTALLED", null));
            assertTrue(PerspectiveDatabaseProvider.getInstance(terms).getDatabase().appActionDao().getAll().stream()
                    .map(AppActionEntity::getAppActionName).collect(Collectors.toList()).contains("install"));
        } finally {
            server.stop();
        }
    }
}
