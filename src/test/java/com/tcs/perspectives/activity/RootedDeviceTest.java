/*
 * Starts the app from its splash screen on a host where su is found, and expects the blocking
 * dialog with its message. No next screen may start and no request may reach the server, and the
 * splash must finish once the dialog's positive button is pressed.
 */
package com.tcs.perspectives.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.tcs.perspectives.AppHost;
import com.tcs.perspectives.R;
import com.tcs.perspectives.stubs.PrcpStubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Runs on this machine's own PATH (its own surefire execution), where su exists. */
@RunWith(RobolectricTestRunner.class)
public class RootedDeviceTest {

    @Test
    public void rootedDeviceIsBlockedAndGoesNoFurther() throws Exception {
        // Started anyway, so the test can show that no request reaches it.
        PrcpStubServer server = AppHost.startServer();
        try {
            Activity splash = AppHost.launch();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            assertEquals(splash.getString(R.string.msg_cant_run_on_rooted_device),
                    ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
            assertNull(AppHost.followNext());
            assertTrue(server.requests().isEmpty());
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            assertTrue(AppHost.waitUntil(splash::isFinishing));
        } finally {
            // Stopped in finally because this class has no @After method.
            server.stop();
        }
    }
}
