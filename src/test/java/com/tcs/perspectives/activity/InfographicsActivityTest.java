/*
 * Drives the infographic viewer end to end under Robolectric against a stub server that is started
 * before each test and stopped after it. Tests reach the viewer in one of two ways. One is to open
 * the drawer's Infographics list and tap its first row; the other is to start the notification
 * intent directly. Each test then checks what the server recorded (bookmarks, read notifications)
 * next to on-screen state: the bookmark icon, the WebView URL, the share chooser and the error
 * text. The server field is the only state shared between a test and its helpers.
 */
package com.tcs.perspectives.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.webkit.WebView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.tcs.perspectives.AppHost;
import com.tcs.perspectives.R;
import com.tcs.perspectives.stubs.PrcpStubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InfographicsActivityTest {

    /**
     * Reassigned in startServer before every test and stopped in stopServer after it, so each test
     * talks to the server started for it.
     */
    private PrcpStubServer server;

    @Before
    public void startServer() throws Exception {
        server = AppHost.startServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Taps the first infographic of the list (home, drawer "Infographics"). */
    private static Activity openFirst(RecyclerView list) throws InterruptedException {
        // Position 0 must already be bound, which is why callers wait for a non-empty adapter
        // first; otherwise findViewHolderForAdapterPosition returns null and this line throws.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.lyt).performClick();
        return AppHost.followNext();
    }

    private static Toolbar toolbar(Activity screen) {
        return screen.findViewById(R.id.toolbar);
    }

    private static boolean bookmarked(Activity screen) {
        // Bookmark state is read from which drawable resource the menu icon was created from, so
        // any icon other than the "on" drawable counts as not bookmarked.
        return shadowOf(toolbar(screen).getMenu().findItem(R.id.bookmark_info).getIcon()).getCreatedFromResId()
                == R.drawable.ic_bookmark_on_new_24_24;
    }

    @Test
    public void bookmarkAndShareAnInfographicFromTheList() throws Exception {
        Activity home = AppHost.home();
        // The stored UID keys the server's bookmark records, so it is read before anything is
        // bookmarked.
        int uid = AppHost.prefs().getInt("UID", 0);
        AppHost.tapDrawer(home, "Infographics");
        RecyclerView list = AppHost.contentFragment(home).getView().findViewById(R.id.recycler_view);
        AppHost.waitUntil(() -> list.getAdapter().getItemCount() > 0);
        Activity info = openFirst(list);
        // The viewer loads the stub server's image URL into the zoom WebView.
        assertEquals(server.baseUrl() + "/media/infographic-1.png",
                shadowOf((WebView) info.findViewById(R.id.zoom)).getLastLoadedUrl());

        toolbar(info).getMenu().performIdentifierAction(R.id.bookmark_info, 0);
        // The icon change is awaited because it is asynchronous; after it, the server holds
        // exactly one bookmark, "1006", for this UID.
        assertTrue(AppHost.waitUntil(() -> bookmarked(info)));
        assertEquals(List.of("1006"), server.bookmarks(uid));

        toolbar(info).getMenu().performIdentifierAction(R.id.share_info, 0);
        // Sharing first asks for a permission; granting exactly the set last requested lets the
        // share continue to the chooser.
        AppHost.waitUntil(() -> shadowOf(info).getLastRequestedPermission() != null);
        shadowOf(info.getApplication()).grantPermissions(shadowOf(info).getLastRequestedPermission().requestedPermissions);
        // One-element array so the lambda can store the intent it polls for, since captured locals
        // must be effectively final.
        Intent[] chooser = new Intent[1];
        AppHost.waitUntil(() -> (chooser[0] = shadowOf(info.getApplication()).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_CHOOSER, chooser[0].getAction());
        // The chooser wraps the send intent, whose stream Uri must come from the app's file
        // provider and decode as a bitmap.
        Uri image = ((Intent) chooser[0].getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.tcs.perspectives.helper.ImageFileProvider", image.getAuthority());
        assertNotNull(BitmapFactory.decodeStream(info.getContentResolver().openInputStream(image)));

        // A second viewer on the same item must start bookmarked, and toggling it off leaves the
        // server list empty.
        Activity again = openFirst(list);
        assertTrue(AppHost.waitUntil(() -> bookmarked(again)));
        toolbar(again).getMenu().performIdentifierAction(R.id.bookmark_info, 0);
        assertTrue(AppHost.waitUntil(() -> !bookmarked(again)));
        assertEquals(List.of(), server.bookmarks(uid));
    }

    @Test
    public void openedFromANotificationItLowersTheCountOnce() throws Exception {
        Activity home = AppHost.home();
        int uid = AppHost.prefs().getInt("UID", 0);
        // Read before the intent starts so the check below can require a drop of exactly one.
        int unread = AppHost.prefs().getInt("NOTIFICATION_COUNT", 0);
        server.expireTokens(); // the first request gets 403: the screen fetches a token and asks again
        Intent tap = new Intent("com.tcs.perspectives.OPEN_INFOGRAPHIC").putExtra("ASSET_ID", "1006")
                .putExtra("INFOGRAPHICS", server.baseUrl() + "/media/infographic-1.png").putExtra("UNID", "9004")
                .putExtra("KEY_TRIGGER_FROM_NOTIFICATION", true);
        // resolveActivity maps the custom action to the component that handles it, so the start
        // goes through the app's manifest declaration.
        AppHost.start(tap.setComponent(tap.resolveActivity(home.getPackageManager())));
        assertTrue(AppHost.waitUntil(() -> server.readNotifications(uid).contains("9004")));
        // Exactly one less, even though the first request failed with 403 and was sent again.
        assertEquals(unread - 1, AppHost.prefs().getInt("NOTIFICATION_COUNT", 0));
    }

    @Test
    public void aBadCertificateStopsTheLoadAndAnImageThatCannotBeSavedIsNotShared() throws Exception {
        Activity home = AppHost.home();
        AppHost.tapDrawer(home, "Infographics");
        RecyclerView list = AppHost.contentFragment(home).getView().findViewById(R.id.recycler_view);
        AppHost.waitUntil(() -> list.getAdapter().getItemCount() > 0);
        Activity info = openFirst(list);
        // Reuses AcceptPoliciesTest's check that a WebView stops when it meets a certificate
        // error.
        assertFalse(AcceptPoliciesTest.continuesOverABadCertificate(info.findViewById(R.id.zoom)));

        File folder = new File(Environment.getExternalStorageDirectory(), "ThoughtLeadershipPictures");
        // The parent directory must exist for createNewFile to succeed.
        folder.getParentFile().mkdirs();
        assertTrue(folder.createNewFile()); // a file where the share folder goes: the image can't be written
        // Granted up front so sharing goes straight to saving the image instead of stopping at a
        // permission request.
        shadowOf(info.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        toolbar(info).getMenu().performIdentifierAction(R.id.share_info, 0);
        assertTrue(AppHost.waitUntil(() -> AppHost.findText(info.getWindow().getDecorView(), "Something went wrong.") != null));
        // A failed save ends with the error text and starts no chooser.
        assertNull(shadowOf(info.getApplication()).getNextStartedActivity());
    }
}
