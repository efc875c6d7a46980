/*
 * Drives the article detail screen under Robolectric against a local HTTP server that is started
 * before each test and stopped after it. Each test checks three things: what the screen shows,
 * what the server recorded, and what landed in the Room tables. Most tests first walk the app from
 * launch through the terms screen with home(), which sets uid. They then open an article with
 * open(), which returns only once a title is shown. Started activities are read through
 * nextIntent, toolbar actions through tapMenu and icon, and the article body through the HTML last
 * loaded into its WebView.
 */
package com.tcs.perspectives.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.tcs.perspectives.AppHost;
import com.tcs.perspectives.R;
import com.tcs.perspectives.room.ArticleAnalyticsEntity;
import com.tcs.perspectives.room.PerspectiveAppDatabase;
import com.tcs.perspectives.room.PerspectiveDatabaseProvider;
import com.tcs.perspectives.stubs.PrcpStubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;

/** Reading an article (AEMAuthorArticlesDetailsActivity), links into it, and the older post screen. */
@RunWith(RobolectricTestRunner.class)
public class ArticleTest {

    /**
     * Title of article 1001 as the server serves it; the share text and the saved PDF's file name
     * are both built from it.
     */
    private static final String TITLE = "Rethinking the branch for a mobile-first bank";

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Taken from the provider's shared instance, so rows written by earlier tests in the process
     * are still there; counts are therefore compared against a starting value.
     */
    private final PerspectiveAppDatabase db = PerspectiveDatabaseProvider.getInstance(app).getDatabase();
    /**
     * A fresh server for each test, assigned in startServer.
     */
    private PrcpStubServer server;
    /**
     * User id the app stored in preferences, set only by home(); tests that skip home() use
     * server.uidOf(AppHost.DEVICE_ID) instead.
     */
    private int uid;

    @Before
    public void startServer() throws Exception {
        server = AppHost.startServer();
    }

    @After
    public void stopServer() {
        // JUnit runs this after a failing test too, so a server never stays up into the next test.
        server.stop();
    }

    @Test
    public void readsAnArticleAndOfflineItsCopyKeptInRoom() throws Exception {
        home();
        // The home flow caches article details in Room in the background; the later offline open
        // depends on this row being there.
        assertTrue(AppHost.waitUntil(() -> db.aemDetailsDao().findByArticleId("1001") != null));
        Activity article = open(article("1001")).get();
        // The action bar title is the literal "Article " with a trailing space, not the article's
        // own title.
        assertEquals("Article ", ((AppCompatActivity) article).getSupportActionBar().getTitle());
        assertEquals("Jun.24", text(article, R.id.article_date));
        assertEquals("12", text(article, R.id.txt_like_count));
        // Compared with the server's live view counter for 1001, read at this moment, rather than
        // with a fixed number.
        assertEquals(String.valueOf(server.count("1001", "views")), text(article, R.id.txt_view_count));
        assertTrue(body(article).contains("Three lessons stand out"));
        List<String> shown = AppHost.visibleTexts(article.getWindow().getDecorView());
        assertTrue(shown.toString(), shown.containsAll(List.of("Anita Rao", "Closing the books in three days")));

        // Clearing the active network makes the app see itself as offline. The request count taken
        // next shows that the second open reaches the server zero times and is served from Room.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        int asked = server.requests().size();
        Activity offline = open(article("1001")).get();
        assertEquals(TITLE, text(offline, R.id.article_title));
        assertTrue(body(offline).contains("Three lessons stand out"));
        assertEquals(asked, server.requests().size());
    }

    @Test
    public void likeBookmarkUnbookmarkAndShareChangeTheScreenAndTheServer() throws Exception {
        home();
        assertTrue(AppHost.waitUntil(() -> db.aemDetailsDao().findByArticleId("1001") != null));
        Activity article = open(article("1001")).get();

        article.findViewById(R.id.like_container).performClick();
        // The like count goes from the served 12 to 13 only after the server call completes, so
        // the test waits for it.
        assertTrue(AppHost.waitUntil(() -> "13".equals(text(article, R.id.txt_like_count))));
        assertEquals(Set.of("1001"), server.likes(uid));

        tapMenu(article, R.id.bookmark);
        assertTrue(AppHost.waitUntil(() -> icon(article, R.id.bookmark) == R.drawable.ic_bookmark_on_new_24_24));
        assertEquals(List.of("1001"), server.bookmarks(uid));
        // Bookmarking also rewrites the JSON cached in Room for 1001, not only the server's list
        // and the toolbar icon.
        assertTrue(db.aemDetailsDao().findByArticleId("1001").getAemResponse().contains("\"isBookmarked\":\"Y\""));
        tapMenu(article, R.id.bookmark);
        // A second tap on the same item unbookmarks: the icon returns to the plain drawable and
        // the server's list becomes empty.
        assertTrue(AppHost.waitUntil(() -> icon(article, R.id.bookmark) == R.drawable.ic_bookmark_new_24_24));
        assertEquals(List.of(), server.bookmarks(uid));

        tapMenu(article, R.id.share);
        Intent chooser = nextIntent();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The shared text is the title, a newline, then the share link with its fragment, e.g.
        // "<title>\n<base>/share/1001#type=overlay-perspectives".
        assertEquals(TITLE + "\n" + server.baseUrl() + "/share/1001#type=overlay-perspectives",
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(1, server.count("1001", "shares"));
    }

    @Test
    public void downloadSavesThePdfUnderThoughtLeadershipAndOffersItThroughTheProvider() throws Exception {
        home();
        // The permission is granted before the tap; the confirmation dialog that follows is
        // accepted with its positive button.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity article = open(article("1001")).get();
        tapMenu(article, R.id.download);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The started intent wraps the view intent. Its data is a content URI from the app's
        // provider in which the file name is percent-encoded, so each space in the title becomes
        // %20.
        Intent view = nextIntent().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.parse("content://com.tcs.perspectives.provider/thought_leadership/" + Uri.encode(TITLE + ".pdf")),
                view.getData());
        // The file saved under filesDir/ThoughtLeadership must match the served sample PDF byte
        // for byte.
        assertArrayEquals(servedPdf(), Files.readAllBytes(new File(app.getFilesDir(), "ThoughtLeadership/" + TITLE + ".pdf").toPath()));
        // The download counter on the server is updated asynchronously, hence the wait.
        assertTrue(AppHost.waitUntil(() -> server.count("1001", "downloads") == 1));
    }

    @Test
    public void bannerAndBodyImagesZoomRelatedArticlesAndAuthorsOpenTheirScreens() throws Exception {
        AppHost.device();
        ActivityController<AEMAuthorArticlesDetailsActivity> screen = open(article("1001"));
        Activity article = screen.get();

        // Tapping the banner starts the zoom screen with the banner URL in IMAGE_URL; starting
        // that intent must load the same URL.
        article.findViewById(R.id.article_image).performClick();
        Intent zoom = nextIntent();
        assertEquals(server.baseUrl() + "/media/banner-1.png", zoom.getStringExtra("IMAGE_URL"));
        WebView zoomed = AppHost.start(zoom).findViewById(R.id.zoomable_webview);
        assertEquals(server.baseUrl() + "/media/banner-1.png", shadowOf(zoomed).getLastLoadedUrl());

        WebView body = article.findViewById(R.id.webview);
        String image = server.baseUrl() + "/media/thumb-1.png";
        assertTrue(body(article).contains("<img src=\"" + image + "\"/>"));
        // The preset hit test makes the WebView report the touched point as this image. A DOWN
        // then UP is a tap, which must start the zoom screen with the image URL.
        shadowOf(body).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, image));
        touch(body, MotionEvent.ACTION_DOWN);
        touch(body, MotionEvent.ACTION_UP);
        assertEquals(image, nextIntent().getStringExtra("IMAGE_URL"));

        RecyclerView authors = article.findViewById(R.id.recycler_view_new);
        // The first author row opens AuthorDetailsActivity with that author's id.
        authors.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.relative_lyt).performClick();
        Intent author = nextIntent();
        assertEquals(AuthorDetailsActivity.class.getName(), author.getComponent().getClassName());
        assertEquals("501", author.getStringExtra("AUTHOR_ID"));

        RecyclerView related = article.findViewById(R.id.recycler_view_related_article);
        related.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.lyt).performClick();
        screen.newIntent(nextIntent()); // singleTop: the screen on top takes the related article
        // The same activity instance is checked, because newIntent hands the related article to
        // the screen already open rather than creating a new one.
        assertTrue(AppHost.waitUntil(() -> "Closing the books in three days".equals(text(article, R.id.article_title))));
    }

    @Test
    public void deepLinkAndSharedLinkOpenTheArticleAndAnUnknownLinkTheWebView() throws Exception {
        home();
        home(); // a later start brings the accepted terms (DISCLAIMER) into the prefs
        tapMenu(open(article("1002")).get(), R.id.share);
        String shared = ((Intent) nextIntent().getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        // Keeps what follows the first newline, i.e. the bare link:
        // "<title>\n<base>/share/1002#type=..." becomes "<base>/share/1002#type=...".
        String link = shared.substring(shared.indexOf('\n') + 1);
        Activity article = followLink(link);
        assertTrue(AppHost.waitUntil(() -> "Store shelves that restock themselves".equals(text(article, R.id.article_title))));

        // A /share/ path that names no article falls through to WebViewActivity, which loads the
        // link unchanged.
        followLink(server.baseUrl() + "/share/elsewhere");
        Activity web = AppHost.followNext();
        assertTrue(web instanceof WebViewActivity);
        assertEquals(server.baseUrl() + "/share/elsewhere", shadowOf((WebView) web.findViewById(R.id.webview_webcontent)).getLastLoadedUrl());
        // The https form of the same link must resolve to DeepLinkHandlingActivity as well.
        assertEquals(DeepLinkHandlingActivity.class.getName(), app.getPackageManager().resolveActivity(
                new Intent(Intent.ACTION_VIEW, Uri.parse(link.replace("http://", "https://"))), 0).activityInfo.name);
        // The same path on a different host resolves to no activity at all.
        assertNull(app.getPackageManager().resolveActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://example.com/prcp/share/1002")), 0));
    }

    @Test
    public void theWebViewLeavesNoLoadingDialogOfARedirectShowing() {
        String url = server.baseUrl() + "/share/elsewhere";
        Activity web = Robolectric.buildActivity(WebViewActivity.class,
                new Intent(app, WebViewActivity.class).putExtra("weburl", url)).setup().get();
        WebView page = web.findViewById(R.id.webview_webcontent);
        WebViewClient client = shadowOf(page).getWebViewClient();
        // Two page starts before any finish, as a redirect produces, followed by a single finish
        // for the final URL.
        client.onPageStarted(page, url, null);
        client.onPageStarted(page, url + "/moved", null); // a redirect before the first page finished
        client.onPageFinished(page, url + "/moved");
        // Every dialog shown during the test is checked, not only the latest, so a dialog left
        // over from the first start would fail the test.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog.isShowing());
        }
    }

    @Test
    public void linkBeforeTheTermsAreAcceptedOpensTheTerms() throws Exception {
        AppHost.device();
        // A custom-scheme link followed before the terms were accepted.
        Activity article = followLink("tcsperspectives://127.0.0.1:8089/prcp/share/1002");
        assertTrue(AppHost.followNext() instanceof AcceptPoliciesActivity);
        assertTrue(article.isFinishing());
        // Requests are recorded as "METHOD path" strings; no search call may go out before the
        // terms are accepted.
        assertFalse(server.requests().contains("POST /customsearch"));
    }

    @Test
    public void leavingTheArticleStoresItsReadingTimeInRoom() throws Exception {
        AppHost.device();
        // The analytics table is shared with earlier tests, so the new row is found by its index
        // after this count.
        int before = db.articleAnalyticsDao().getAll().size();
        ActivityController<AEMAuthorArticlesDetailsActivity> screen = open(article("1001"));
        // 1.5 s of real time passes, yet the stored duration must reach 2, so a duration that
        // truncated 1.5 s to whole seconds would fail.
        Thread.sleep(1500);
        screen.get().onBackPressed();
        // The lifecycle is run to destroy before reading, and exactly one row must have been added
        // by then.
        screen.pause().stop().destroy();
        List<ArticleAnalyticsEntity> rows = db.articleAnalyticsDao().getAll();
        assertEquals(before + 1, rows.size());
        ArticleAnalyticsEntity row = rows.get(before);
        assertEquals("1001", row.getArticleId());
        assertTrue(row.getArticleVisitDuration(), Integer.parseInt(row.getArticleVisitDuration()) >= 2);
    }

    @Test
    public void leavingTheArticleBeforeItsDetailsArriveIsQuiet() throws Exception {
        // Uses AppHost.home() directly, unlike the other tests, which use this class's home().
        AppHost.home();
        // the stand-in answers once the screen is gone
        synchronized (server) {
            // The screen is created and destroyed while the server's monitor is held, so the
            // server cannot answer in between.
            Robolectric.buildActivity(AEMAuthorArticlesDetailsActivity.class, article("1001")).setup().pause().stop().destroy();
        }
        // Once the request is logged, the pause and the final wait let the late answer reach the
        // destroyed screen; the test passes if handling it throws nothing.
        AppHost.waitUntil(() -> server.requests().contains("POST /article-detail"));
        Thread.sleep(500);
        AppHost.waitUntil(() -> true);
    }

    @Test
    public void notificationIsMarkedReadAndCountedDownOnceAndANewOneShowsItsArticle() throws Exception {
        home();
        // Unread count before the open, read from preferences.
        int unread = AppHost.prefs().getInt("NOTIFICATION_COUNT", 0);
        server.expireTokens(); // opened from the tray after the session's token has lapsed
        ActivityController<AEMAuthorArticlesDetailsActivity> screen = open(notification("1001", "9001"));
        assertEquals(TITLE, text(screen.get(), R.id.article_title));
        // Notification 9001 is marked read on the server even though the token had expired first.
        assertEquals(Set.of("9001"), server.readNotifications(uid));
        // The count goes down by exactly one, e.g. 4 becomes 3.
        assertEquals(unread - 1, AppHost.prefs().getInt("NOTIFICATION_COUNT", 0));

        // the system hands the next notification's intent to the screen on top
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TOP, app.getPackageManager()
                .getActivityInfo(new ComponentName(app, AEMAuthorArticlesDetailsActivity.class), 0).launchMode);
        screen.newIntent(notification("1003", "9002"));
        assertTrue(AppHost.waitUntil(() -> "Five questions boards ask about climate data".equals(text(screen.get(), R.id.article_title))));
        // The second notification is also marked read, so both ids are on the server.
        assertEquals(Set.of("9001", "9002"), server.readNotifications(uid));
    }

    @Test
    public void olderPostScreenShowsThePostAndLikesBookmarksAndDownloadsIt() throws Exception {
        AppHost.device();
        // This screen takes the article id in AUTHOR_ID and the display date in ARTICLE_DATE.
        Activity post = AppHost.start(new Intent(app, AuthorArticlesDetailsActivity.class)
                .putExtra("AUTHOR_ID", "1002").putExtra("ARTICLE_DATE", "Jun.24"));
        assertTrue(AppHost.waitUntil(() -> "Store shelves that restock themselves".equals(text(post, R.id.article_title))));
        assertEquals("Jun.24", text(post, R.id.article_date));
        assertTrue(AppHost.loadedHtml(post.findViewById(R.id.webview)).contains("Shelf cameras"));
        // home() was not called here, so the user id is looked up on the server by the device id.
        int device = server.uidOf(AppHost.DEVICE_ID);

        post.findViewById(R.id.bt_like).performClick();
        assertTrue(AppHost.waitUntil(() -> server.likes(device).contains("1002")));
        tapMenu(post, R.id.bookmark);
        // This older screen marks a bookmark with a different drawable than the article screen
        // does.
        assertTrue(AppHost.waitUntil(() -> icon(post, R.id.bookmark) == R.drawable.ic_bookmark_done_new));
        assertEquals(List.of("1002"), server.bookmarks(device));

        tapMenu(post, R.id.download);
        Intent view = nextIntent();
        // The view intent points straight at the saved file; its last path segment is the title
        // plus ".pdf".
        assertEquals("Store shelves that restock themselves.pdf", view.getData().getLastPathSegment());
        assertArrayEquals(servedPdf(), Files.readAllBytes(new File(view.getData().getPath()).toPath()));
    }

    @Test
    public void aBadCertificateOrAFailedPdfDownloadGoesNoFurther() throws Exception {
        AppHost.device();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity article = open(article("1001")).get();
        WebView body = article.findViewById(R.id.webview);
        // The body WebView must refuse to continue past a bad certificate.
        assertFalse(AcceptPoliciesTest.continuesOverABadCertificate(body));
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // no app takes mailto: here
        // With activity checks on, nothing resolves mailto:. The client must still report the URL
        // as handled (true), so the WebView does not load it itself.
        assertTrue(shadowOf(body).getWebViewClient().shouldOverrideUrlLoading(body, "mailto:editors@perspectives.example"));
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);

        // Stopping the server makes the download request fail.
        server.stop(); // the network fails during the download
        tapMenu(article, R.id.download);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ViewGroup screen = (ViewGroup) article.getWindow().getDecorView();
        // The spinner is taken as the first child of the view most recently added to the decor
        // view.
        View spinner = ((ViewGroup) screen.getChildAt(screen.getChildCount() - 1)).getChildAt(0);
        assertTrue(AppHost.waitUntil(() -> spinner.getVisibility() == View.GONE));
        // After the failure the spinner is hidden, no viewer is started and the server counts no
        // download.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(0, server.count("1001", "downloads"));
    }

    @Test
    public void olderPostScreenBookmarksAfterItsDetailsFailedAndOpensNoFailedDownload() throws Exception {
        AppHost.device();
        // The server answers the next /article-detail call with HTTP 500, so the details never
        // load.
        server.failNext("/article-detail", 500);
        Activity post = AppHost.start(new Intent(app, AuthorArticlesDetailsActivity.class)
                .putExtra("AUTHOR_ID", "1002").putExtra("ARTICLE_DATE", "Jun.24"));
        assertTrue(AppHost.waitUntil(() -> server.requests().contains("POST /article-detail")));
        tapMenu(post, R.id.bookmark);
        // Bookmarking must still work after the details failed.
        assertTrue(AppHost.waitUntil(() -> icon(post, R.id.bookmark) == R.drawable.ic_bookmark_done_new));
        assertEquals(List.of("1002"), server.bookmarks(server.uidOf(AppHost.DEVICE_ID)));

        server.stop();
        tapMenu(post, R.id.download);
        // A download with the server stopped must end with its dialog dismissed and no viewer
        // started.
        assertTrue(AppHost.waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing()));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /** Launches the app to the home list as a user does, accepting the terms; the list keeps its articles in Room. */
    private void home() throws Exception {
        // Follows each screen the launch leads to, accepting the terms whenever that screen
        // appears, until the home list is reached.
        Activity screen = AppHost.launch();
        while (!(screen instanceof InFocusActivity)) {
            if (screen instanceof AcceptPoliciesActivity) {
                screen.findViewById(R.id.Agreedisclaimer).performClick();
            }
            screen = AppHost.followNext();
        }
        // The user id the app stored once the launch has run; the server-side checks on likes and
        // bookmarks are keyed by it.
        uid = AppHost.prefs().getInt("UID", 0);
    }

    private Intent article(String id) {
        return new Intent(app, AEMAuthorArticlesDetailsActivity.class).putExtra("AUTHOR_ARTICLE_DETAIL", id);
    }

    /** The intent a tapped push notification starts (MyFirebaseMessagingService). */
    private Intent notification(String id, String unId) {
        // The intent carries its own action plus UNID, the notification id the server marks read,
        // and a flag telling the screen it was opened from a notification.
        return new Intent("com.tcs.perspectives.OPEN_ARTICLE").setClass(app, AEMAuthorArticlesDetailsActivity.class)
                .putExtra("AUTHOR_ARTICLE_DETAIL", id).putExtra("UNID", unId).putExtra("KEY_TRIGGER_FROM_NOTIFICATION", true);
    }

    /** Opens the article screen and waits until it shows its title. */
    private static ActivityController<AEMAuthorArticlesDetailsActivity> open(Intent intent) throws Exception {
        // setup() runs create, start and resume. The static helper then waits for a non-empty
        // title.
        ActivityController<AEMAuthorArticlesDetailsActivity> screen =
                Robolectric.buildActivity(AEMAuthorArticlesDetailsActivity.class, intent).setup();
        assertTrue(AppHost.waitUntil(() -> text(screen.get(), R.id.article_title).length() > 0));
        return screen;
    }

    /** A VIEW intent as the system delivers it to the activity that filters it, then the screen that one opens. */
    private Activity followLink(String url) throws Exception {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Resolving with flags 0 finds the activity whose manifest filter takes this VIEW intent.
        ActivityInfo handler = app.getPackageManager().resolveActivity(view, 0).activityInfo;
        // The resolved class is set explicitly, so AppHost.start launches exactly that handler;
        // the return value is whatever screen it starts next.
        AppHost.start(view.setClassName(handler.packageName, handler.name));
        return AppHost.followNext();
    }

    private static Intent nextIntent() throws InterruptedException {
        // A one-element array lets the lambda store the intent it found. getNextStartedActivity
        // removes the intent it returns, so each call yields the next one, or null if none arrived
        // while waiting.
        Intent[] next = new Intent[1];
        AppHost.waitUntil(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return next[0];
    }

    /**
     * performIdentifierAction goes through the menu's own callback, as a tap on the item would.
     */
    private static void tapMenu(Activity activity, int id) {
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
    }

    private static int icon(Activity activity, int id) {
        // Returns the resource id the item's icon was created from, so tests compare drawables by
        // id.
        MenuItem item = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
        return shadowOf(item.getIcon()).getCreatedFromResId();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String body(Activity article) {
        // Data passed to the WebView's last loadDataWithBaseURL call, i.e. the rendered article
        // HTML.
        return shadowOf((WebView) article.findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data;
    }

    private static void touch(WebView view, int action) {
        // Event time and down time are both now, at point 40,40. The hit test result is preset, so
        // the coordinates do not choose the image.
        view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 40, 40, 0));
    }

    private static byte[] servedPdf() throws Exception {
        // Reads the sample PDF from the server's classpath resources, closing the stream
        // afterwards.
        try (InputStream in = PrcpStubServer.class.getResourceAsStream("/prcp-media/sample.pdf")) {
            return in.readAllBytes();
        }
    }
}
