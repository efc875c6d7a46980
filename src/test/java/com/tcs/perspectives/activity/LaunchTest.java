package com.tcs.perspectives.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.tcs.perspectives.AppHost;
import com.tcs.perspectives.stubs.PrcpStubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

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
    public void freshInstallGoesToTheTermsWithTheAssignedUid() throws Exception {
        AppHost.launch();
        Activity next = AppHost.followNext();
        assertTrue(next instanceof AcceptPoliciesActivity);
        assertEquals(server.uidOf(AppHost.DEVICE_ID).intValue(), AppHost.prefs().getInt("UID", 0));
    }
}
