package com.tcs.perspectives.author;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.EditText;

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
        type(home, R.id.edt_feedback, "Loved the piece on green bonds");
        type(home, R.id.edt_email, "Asha.Rao@Example.com");
        assertFalse(home.findViewById(R.id.btn_send).isEnabled());

        type(home, R.id.edt_first_name, "  ");
        home.findViewById(R.id.btn_send).performClick();
        assertEquals(home.getString(R.string.enter_name), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        type(home, R.id.edt_first_name, "Asha Rao");
        home.findViewById(R.id.btn_send).performClick();
        assertTrue(AppHost.waitUntil(() -> AppHost.contentFragment(home) instanceof InFocusFragment));
        assertEquals(1, server.contactMessages().size());
        JSONObject message = server.contactMessages().get(0);
        assertEquals("Asha Rao|asha.rao@example.com|Loved the piece on green bonds", message.getString("username")
                + "|" + message.getString("emailId") + "|" + message.getString("feedback"));
        assertEquals(SessionState.getToken(), new JSONObject(server.lastBody("/store-feedback-new")).getString("tok"));
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
