/*
 * Robolectric tests for the Contact Us screen, reached from the home activity's drawer and run
 * against a PrcpStubServer that is started before each test and stopped after it. The stub
 * decrypts each form it receives and keeps it, records every request path, and can be told to fail
 * POSTs with an HTTP status. Because of that, the tests can check both the app's screens and
 * dialogs and what actually reached the server.
 */
package com.tcs.perspectives.author;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import com.tcs.perspectives.AppHost;
import com.tcs.perspectives.R;
import com.tcs.perspectives.helper.SessionState;
import com.tcs.perspectives.stubs.PrcpStubServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ContactUsFragmentTest {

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
    public void theFormReachesTheServerEncryptedAndABlankNameIsRefused() throws Exception {
        Activity home = AppHost.home();
        AppHost.tapDrawer(home, "Contact Us");
        assertTrue(AppHost.contentFragment(home) instanceof ContactUsFragment);
        // A leading space is dropped, not the text
        type(home, R.id.edt_feedback, " Loved the piece on green bonds");
        assertEquals("Loved the piece on green bonds", ((EditText) home.findViewById(R.id.edt_feedback)).getText().toString());
        type(home, R.id.edt_email, "Asha.Rao@Example.com");
        // Feedback and e-mail are filled but the name is still empty, so the send button must
        // still be disabled.
        assertFalse(home.findViewById(R.id.btn_send).isEnabled());

        type(home, R.id.edt_first_name, "  ");
        // A name made only of spaces must be refused on send with the enter_name alert. The count
        // of 1 checked further down shows that this attempt sent nothing.
        home.findViewById(R.id.btn_send).performClick();
        assertEquals(home.getString(R.string.enter_name), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        type(home, R.id.edt_first_name, "Asha Rao");
        home.findViewById(R.id.btn_send).performClick();
        // Moving back to the In Focus screen is the visible sign that the send succeeded.
        assertTrue(AppHost.waitUntil(() -> AppHost.contentFragment(home) instanceof InFocusFragment));
        assertEquals(1, server.contactMessages().size());
        JSONObject message = server.contactMessages().get(0);
        // The three decrypted fields are joined with "|" so that one assert covers all of them.
        // The address was typed with capitals and arrives lowercased.
        assertEquals("Asha Rao|asha.rao@example.com|Loved the piece on green bonds", message.getString("username")
                + "|" + message.getString("emailId") + "|" + message.getString("feedback"));
        // The token is carried in the plain request body, outside the encrypted data field. It
        // must be the token the app holds in SessionState.
        assertEquals(SessionState.getToken(), new JSONObject(server.lastBody("/store-feedback-new")).getString("tok"));
    }

    @Test
    public void aFailedSendIsToldA403IsRetriedOnceAndAReplyAfterLeavingIsDropped() throws Exception {
        Activity home = AppHost.home();
        AppHost.tapDrawer(home, "Contact Us");
        type(home, R.id.edt_first_name, "Asha Rao");
        type(home, R.id.edt_feedback, "Loved the piece on green bonds");
        type(home, R.id.edt_email, "asha.rao@example.com");

        // From here on, every POST to this path gets a 500, whatever its token, until failPosts is
        // called with 0.
        server.failPosts("/store-feedback-new", 500);
        home.findViewById(R.id.btn_send).performClick();
        assertTrue(AppHost.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        assertEquals(home.getString(R.string.feedback_error), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        // A 403 that outlasts a new token is told after one token fetch
        server.failPosts("/store-feedback-new", 403);
        // Tokens were already fetched on the way to this screen, so the test counts the fetches
        // made so far. Only the single new fetch is compared.
        int tokenFetches = Collections.frequency(server.requests(), "GET /token");
        // Clears the alert from the 500 case, so the wait below sees only a dialog raised by the
        // 403 send.
        ShadowAlertDialog.reset();
        home.findViewById(R.id.btn_send).performClick();
        assertTrue(AppHost.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        assertEquals(home.getString(R.string.feedback_error), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // The stub returns 403 even to the fresh token. Exactly one more GET /token shows the app
        // retries once and then shows the error.
        assertEquals(tokenFetches + 1, Collections.frequency(server.requests(), "GET /token"));

        // The user leaves for Settings before the reply comes
        server.failPosts("/store-feedback-new", 0);
        // The send starts, and Settings replaces the screen synchronously with commitNow before
        // any reply can be handled.
        home.findViewById(R.id.btn_send).performClick();
        ((FragmentActivity) home).getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, new SettingsFragment()).commitNow();
        assertTrue(AppHost.waitUntil(() -> server.contactMessages().size() == 1));
        // Runs the main looper for about half a second (50 passes of 10 ms) so that the late
        // reply's callback gets its chance to run.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // The late reply must not move the user away from Settings.
        assertTrue(AppHost.contentFragment(home) instanceof SettingsFragment);
    }

    /**
     * Idles the main looper after setting the text, so that work posted by the edit has run before
     * the next assert.
     */
    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
