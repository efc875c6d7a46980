/*
 * Shows an infographic from a URL passed in the launching intent in a zoomable WebView, and lets
 * the user bookmark or share it from the toolbar menu. On creation it reads the extras and loads
 * the page. When the network is available it asks the server for the article's detail, whose card
 * tells whether the item is already bookmarked; that sets the bookmarked flag and rebuilds the
 * menu. Bookmark toggles post an action request through PrcpClient, and either request answered
 * with HTTP 403 fetches a CSRF token and repeats itself. Sharing downloads the same URL as a
 * bitmap with Glide, writes it as a PNG under external storage and offers it through a
 * FileProvider URI; onDestroy empties that folder again.
 */
package com.tcs.perspectives.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;

import com.bumptech.glide.Glide;
import com.tcs.perspectives.R;
import com.tcs.perspectives.helper.HelperUtils;
import com.tcs.perspectives.helper.PrcpClient;
import com.tcs.perspectives.model.BookmarkStatus;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InfographicsActivity extends AppCompatActivity {

    private static final String TAG = "InfographicsActivity";
    private static final String JSON_EXCEPTION = "JSON Exception";

    WebView webView;
    Intent shareIntent;
    MenuItem bookmarkItem;
    RelativeLayout zoomLayout;
    /**
     * Stays null until a share saves an image; cleanupTempImages treats null as nothing to delete.
     */
    String picturesDir;

    private String link;
    private String assetId;
    /**
     * Zero means no notification id was passed; then the notification count is not decremented and
     * unId is left out of the detail request.
     */
    private int unId;
    private HelperUtils appUtils;
    private SharedPreferences prefs;

    /**
     * Mirrors the server's bookmark state for this asset. It is set by parseArticleDetail and by
     * the toggle callbacks, and only after a successful response. It decides which action
     * toggleBookmark sends and which icon onCreateOptionsMenu shows.
     */
    boolean bookmarked = false;
    /**
     * Keeps HTTP errors other than 403 from stacking error dialogs. showNullResponseDialog sets it
     * and its Ok button clears it; the empty-response paths show the dialog without checking it.
     */
    boolean errorDialogShown = false;


    @Override
    public void onBackPressed() {

        // When this activity is the only one in its task, back first opens InFocusActivity so the
        // user lands inside the app; finish runs in both cases.
        if(isTaskRoot())
            startActivity(new Intent(InfographicsActivity.this, InFocusActivity.class));
        finish();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The same portrait_only flag later decides the isTab value sent with the detail request.
        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.activity_zoom_image);

        prefs = getSharedPreferences("PREFS_NAME", Context.MODE_PRIVATE);
        zoomLayout = findViewById(R.id.ralativezoomLayout);
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();

        // Must run before the unId check and before loadUrl, since both read the fields it fills.
        readExtras(extras);
        if (unId != 0)
            HelperUtils.decrementNotificationCount(InfographicsActivity.this);
        webView = findViewById(R.id.zoom);

        // Besides the toolbar, this creates appUtils and starts the detail fetch, so every menu
        // handler that uses appUtils depends on it having run.
        setupToolbar();

        webView.loadUrl(link);
        // Pinch zoom stays available without on-screen buttons; overview mode with a wide viewport
        // fits the image to the screen width, and an initial scale of 0 leaves the starting zoom
        // to the WebView.
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.setInitialScale(0);
        // Apart from SSL errors and link handling, the client only logs page events.
        webView.setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView view, String url) {
                Log.i(TAG, "page finished");
            }
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Log.i(TAG, "page started");
            }
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Log.i(TAG, "page error");

            }
            // Tells the user of the certificate error; the load is not continued over it
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                String message = "SSL_IDMISMATCH";
                // The primary error picks the text shown in the dialog; codes not listed get
                // "Default SSL Err".
                switch (error.getPrimaryError()) {
                    case SslError.SSL_DATE_INVALID:
                        message = "SSL_DATE_INVALID";
                        break;

                    case SslError.SSL_INVALID:
                        message = "SSL_IDMISMATCH";
                        break;

                    case SslError.SSL_EXPIRED:
                        message = "SSL_EXPIRED";
                        break;

                    case SslError.SSL_NOTYETVALID:
                    case SslError.SSL_IDMISMATCH:
                        message = "SSL_IDMISMATCH";
                        break;

                    case SslError.SSL_UNTRUSTED:
                        message = "SSL_IDMISMATCH";
                        break;

                    default:
                        message = "Default SSL Err";
                }
                new AlertDialog.Builder(InfographicsActivity.this).setTitle("Insight Hub").setMessage(message).setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handler.cancel();
                    }
                }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handler.cancel();
                    }
                }).show();
            }

            public boolean shouldOverrideUrlLoading(WebView view, String url){
                // True means the URL was handed to another app; false lets the WebView handle the
                // navigation itself.
                if (handleUrlOverride(view, url)) return true;
                else {
                    return false;
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main_info, menu);
        // Titles are set by position, so the items in menu_main_info must stay in the order
        // bookmark, share, download.
        menu.getItem(0).setTitle(R.string.title_bookmark_menu);
        menu.getItem(1).setTitle(R.string.title_share_menu);
        menu.getItem(2).setTitle(R.string.title_download_menu);

        // Kept so the bookmark callbacks can change the icon later. parseArticleDetail invalidates
        // the menu, so this method runs again and can pick up a bookmarked state that arrived
        // after the first inflation.
        bookmarkItem = menu.getItem(0);
        if (bookmarked)
            setMenuIcon(bookmarkItem, R.drawable.ic_bookmark_on_new_24_24);

        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the PNGs written for sharing during this activity's life.
        cleanupTempImages();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow reuses the back logic, including the InFocusActivity redirect.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        } else if (item.getItemId() == R.id.bookmark_info) {
            toggleBookmark(item);
        } else if (item.getItemId() == R.id.download_info) {
            // Only logs; onPrepareOptionsMenu disables this item, so it is normally not
            // selectable.
            Log.i("item id ", "" + item.getItemId());
        } else if (item.getItemId() == R.id.share_info) {
            // Sharing needs the network because Glide fetches the image from link again.
            if(appUtils.isNetworkAvailable()) {
                shareImage();
            } else {
                showNoInternetMessage();
            }
        }

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Runs before each display of the menu. Bookmark and share are enabled, while download is
        // dimmed to alpha 80 of 255 (about 31 percent) and disabled.
        MenuItem menuItem = menu.findItem(R.id.bookmark_info);
        menuItem.setEnabled(true);
        menuItem.setChecked(true);


        menuItem = menu.findItem(R.id.share_info);
        menuItem.setEnabled(true);
        menuItem.setChecked(true);

        menuItem = menu.findItem(R.id.download_info);
        int iconAlpha = 80;

        menuItem.getIcon().setAlpha(iconAlpha);
        menuItem.setEnabled(false);


        return true;
    }

    // Helper Section
    // To Store Cached Images
    public boolean checkStoragePermission() {
        // On API 23 and above, a missing permission triggers the system request with code 1 and
        // returns false. The request is asynchronous, so false only means the prompt was shown,
        // not the user's answer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                Log.v(TAG,"Permission is granted");
                return true;
            } else {
                Log.v(TAG,"Permission is revoked");
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                return false;
            }
        }
        else { //permission is automatically granted on sdk<23 upon installation
            Log.v(TAG,"Permission is granted");
            return true;
        }
    }

    /**
     * setSupportActionBar must come before getSupportActionBar, which is otherwise null.
     */
    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Infographics");

        appUtils = new HelperUtils(this);
        // Without a network only a snackbar is shown, and bookmarked stays false.
        if (appUtils.isNetworkAvailable()) {
            fetchArticleDetail();
        } else {
            showNoInternetMessage();
        }
    }

    /**
     * A JSONException while building the body is only logged and no request is sent.
     */
    private void fetchArticleDetail() {
        try {
            String requestJson = buildRequestJson();
            PrcpClient client = new PrcpClient(this);
            // A non-empty reply is parsed for the bookmark state, an empty one shows the error
            // dialog, and Volley errors go to handleVolleyError.
            client.sendRequest(requestJson, getResources().getString(R.string.sub_url_GET_ARTICLE_DETAIL), true, new PrcpClient.ResponseCallback() {
                @Override
                public void onSuccess(String response) {
                    if (!HelperUtils.isNullOrEmpty(response)) {
                        parseArticleDetail(response);
                    } else {
                        showNullResponseDialog();
                    }
                }

                @Override
                public void onError(VolleyError error) {
                    handleVolleyError(error);
                }
            });
        } catch (JSONException e) {
            Log.e("Exception", JSON_EXCEPTION);
        }
    }

    /**
     * Example: assetId "A1", stored UID 42, unId 0 and portrait_only true give
     * {"projectName":"perspectives","filterValue":"A1","uid":42,"isTab":"N"}. A missing UID
     * preference is sent as 0.
     */
    private String buildRequestJson() throws JSONException {
        JSONObject request = new JSONObject();
        request.put("projectName", "perspectives");
        request.put("filterValue", assetId);
        request.put("uid", prefs.getInt("UID", 0));
        if (unId != 0) {
            request.put("unId", unId);
        }
        request.put("isTab", getResources().getBoolean(R.bool.portrait_only) ? "N" : "Y");
        return request.toString();
    }

    private void parseArticleDetail(String response) {
        try {
            JSONObject json = new JSONObject(response);
            // Only a reply without a success key whose exceptionCode equals "-11" (compared
            // case-insensitively) opens DownTimeActivity. Parsing then continues, and if
            // search_result is absent getJSONObject throws and the exception is only logged.
            if (!json.has("success") && json.has("exceptionCode")) {
                String code = json.getString("exceptionCode");
                if (code.equalsIgnoreCase("-11")) {
                    startActivity(new Intent(this, DownTimeActivity.class));
                    finish();
                }
            }

            // Only the first card is read; an empty cards array makes getJSONObject(0) throw,
            // which is logged and leaves bookmarked unchanged.
            JSONObject result = new JSONObject(response);
            JSONObject searchResult = result.getJSONObject("search_result");
            JSONArray cards = searchResult.getJSONArray("cards");
            JSONObject cardObj = cards.getJSONObject(0);
            BookmarkStatus card = parseCard(cardObj);

            // Only "Y" in any case changes state, and only toward bookmarked; any other value
            // leaves the flag as it was.
            if (card.getIsBookmarked().equalsIgnoreCase("Y")) {
                invalidateOptionsMenu();
                bookmarked = true;
            }

        } catch (JSONException e) {
            Log.e(TAG, JSON_EXCEPTION);
        }
    }

    private BookmarkStatus parseCard(JSONObject cardObj) {
        return BookmarkStatus.fromJson(cardObj);
    }

    /**
     * An error with no HTTP response attached shows nothing.
     */
    private void handleVolleyError(VolleyError error) {
        NetworkResponse networkResponse = error.networkResponse;
        if (networkResponse != null) {
            // On 403 a CSRF token is fetched, and a non-empty token reply repeats the whole detail
            // fetch through handleSessionResponse.
            if (networkResponse.statusCode == HttpURLConnection.HTTP_FORBIDDEN) {
                new PrcpClient(InfographicsActivity.this).fetchCsrfToken(new PrcpClient.ResponseCallback() {
                    @Override
                    public void onSuccess(String response) {
                        handleSessionResponse(response);
                    }

                    @Override
                    public void onError(VolleyError error) {
                        Log.d(TAG, "Volley Error");
                    }
                });
            } else {
                if(!errorDialogShown)
                    showNullResponseDialog();
            }
        }
    }

    /**
     * An empty token reply ends the retry without any message.
     */
    private void handleSessionResponse(String response) {
        if (!HelperUtils.isNullOrEmpty(response)) {
            if (appUtils.isNetworkAvailable()) {
                fetchArticleDetail();
            } else {
                showNoInternetMessage();
            }
        }
    }

    /**
     * The flag is set before the dialog appears and cleared only by Ok, so later non-403 errors
     * stay quiet while it is showing.
     */
    private void showNullResponseDialog() {
        errorDialogShown = true;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Insight Hub");
        builder.setMessage(getResources().getText(R.string.NullResponseFromServer));
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                AlertDialog.Builder builder = new AlertDialog.Builder(InfographicsActivity.this);
                TextView textView = new TextView(InfographicsActivity.this);
                textView.setText("Central");
                textView.setGravity(Gravity.CENTER_HORIZONTAL);
                builder.setView(textView);
                errorDialogShown = false;
            }
        });
        builder.show();
    }

    /**
     * The action depends on the current flag, and the callback updates the icon, snackbar and flag
     * only when the server reports success. Example: bookmarked false sends "bookmark", and a
     * success reply switches to the filled icon, shows the success-coloured snackbar and sets
     * bookmarked to true. A failure changes nothing and shows nothing.
     */
    private void toggleBookmark(final MenuItem menuItem) {
        Log.i("item id ", "" + menuItem.getItemId());
        if (appUtils.isNetworkAvailable()) {
            String actionType;
            ResultCallback resultCallback;

            if (bookmarked) {
                actionType = "unbookmark";
                resultCallback = new ResultCallback() {
                    @Override
                    public void onResult(boolean success) {
                        if (success) {
                            setMenuIcon(bookmarkItem, R.drawable.ic_bookmark_new_24_24);
                            appUtils.showSnackbar(
                                    zoomLayout,
                                    getResources().getString(R.string.un_bookmarked),
                                    getResources().getColor(R.color.snackbarBackGround),
                                    getResources().getColor(R.color.snackBartext)
                            );
                            bookmarked = false;
                        }
                    }
                };
            } else {
                actionType = "bookmark";
                resultCallback = new ResultCallback() {
                    @Override
                    public void onResult(boolean success) {
                        if (success) {
                            setMenuIcon(bookmarkItem, R.drawable.ic_bookmark_on_new_24_24);
                            appUtils.showSnackbar(
                                    zoomLayout,
                                    getResources().getString(R.string.bookmarked),
                                    getResources().getColor(R.color.snackbarBackGround_success),
                                    getResources().getColor(R.color.snackBartext)
                            );
                            bookmarked = true;
                        }
                    }
                };
            }

            performAction(actionType, resultCallback);

        } else {
            showNoInternetMessage();
        }
    }

    // Cache handling
    private void cleanupTempImages() {

        // Null when nothing was shared in this instance, because only saveBitmapAndGetUri assigns
        // the path.
        if (picturesDir != null) {
            File dir = new File(picturesDir);
            if (dir.exists()) {
                deleteDirectoryContents(dir);
            }
        }
    }

    /**
     * The body carries uid, asset_Id and the action name. On 403 checkSessionThenPerform repeats
     * the call with the same action and callback; other HTTP errors show the dialog unless one is
     * already flagged.
     */
    private void performAction(final String actionType, final ResultCallback resultCallback) {
        try {
            JSONObject request = new JSONObject();
            request.put("uid", prefs.getInt("UID", 0));
            request.put("asset_Id", assetId);
            request.put("action", actionType);
            String requestJson = request.toString();

            PrcpClient client = new PrcpClient(this);
            client.sendRequest(requestJson, getResources().getString(R.string.sub_url_ACTION_PERFORM), true, new PrcpClient.ResponseCallback() {
                @Override
                public void onSuccess(String response) {
                    if (!HelperUtils.isNullOrEmpty(response)) {
                        handleActionResponse(response, resultCallback);
                    } else {
                        showNullResponseDialog();
                    }
                }

                @Override
                public void onError(VolleyError error) {
                    NetworkResponse networkResponse = error.networkResponse;
                    if (networkResponse != null) {
                        if (networkResponse.statusCode == HttpURLConnection.HTTP_FORBIDDEN) {
                            checkSessionThenPerform(actionType, resultCallback);
                        } else {
                            if(!errorDialogShown)
                                showNullResponseDialog();
                        }
                    }
                }
            });
        } catch (JSONException e) {
            Log.e("Exception", "JSON Exception");
        }
    }

    /**
     * After a non-empty token reply, and if the network is still available, performAction runs
     * again with the original arguments; a token fetch error is only logged.
     */
    private void checkSessionThenPerform(final String actionType, final ResultCallback resultCallback) {
        new PrcpClient(InfographicsActivity.this).fetchCsrfToken(new PrcpClient.ResponseCallback() {
            @Override
            public void onSuccess(String response) {
                if (!HelperUtils.isNullOrEmpty(response)) {
                    if (appUtils.isNetworkAvailable()) {
                        performAction(actionType, resultCallback);
                    } else {
                        showNoInternetMessage();
                    }
                }
            }

            @Override
            public void onError(VolleyError error) {
                Log.e(TAG, "Volley Error");
            }
        });
    }

    /**
     * Applies the same downtime check as the detail parsing. The success value is read as a
     * string, so "true" in any case reports success and any other value reports failure. A missing
     * success key throws, is logged, and the callback is never called.
     */
    private void handleActionResponse(String response, ResultCallback resultCallback) {
        try {
            JSONObject json = new JSONObject(response);
            if (!json.has("success") && json.has("exceptionCode")) {
                String code = json.getString("exceptionCode");
                if (code.equalsIgnoreCase("-11")) {
                    startActivity(new Intent(this, DownTimeActivity.class));
                    finish();
                }
            }

            JSONObject result = new JSONObject(response);
            String success = result.getString("success");
            if (success.equalsIgnoreCase("true")) {
                resultCallback.onResult(true);
            } else {
                resultCallback.onResult(false);
            }
        } catch (JSONException e) {
            Log.e("Exception", JSON_EXCEPTION);
        }
    }

    // Web links, mail and phone links are handed to other apps; anything else loads in the WebView
    private boolean handleUrlOverride(WebView view, String url) {
        // Examples: an https link opens with ACTION_VIEW in another app and returns true; a
        // mailto: link opens a compose screen with ACTION_SENDTO, and a tel: link opens the dialer
        // with ACTION_DIAL. Any other scheme is passed to view.loadUrl and false is returned.
        Log.e("urltofind", url);
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            if (url.startsWith("mailto:")) {
                view.getContext().startActivity(
                        new Intent(Intent.ACTION_SENDTO, Uri.parse(url)));
                return true;
            }
            else if (url.startsWith("tel:")) {
                view.getContext().startActivity(
                        new Intent(Intent.ACTION_DIAL, Uri.parse(url)));
                return true;
            }

            view.loadUrl(url);
            return false;
        }

        view.getContext().startActivity(
                new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        return true;
    }


    private void setMenuIcon(MenuItem item, int drawable) {
        item.setIcon(drawable);
    }

    /**
     * Shared by every path that needs the network but finds none.
     */
    private void showNoInternetMessage() {
        appUtils.showSnackbar(
                zoomLayout,
                getResources().getString(R.string.msg_no_internet_connection),
                getResources().getColor(R.color.snackbarBackGround),
                getResources().getColor(R.color.snackBartext)
        );
    }

    // Loads the infographic as a bitmap and shares it.
    private void shareImage(){
        // The hidden ImageView only serves as Glide's target. The loaded bitmap is set on it and
        // then shared; a failed load only delegates to the base class, so nothing is shared and no
        // message appears.
        final ImageView imageView = findViewById(R.id.zoom_img);
        imageView.setVisibility(View.GONE);


        Glide.with(this)
                .asBitmap()
                .load(link)
                .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL)
                .dontAnimate()
                .into(new com.bumptech.glide.request.target.BitmapImageViewTarget(imageView)
                {
                    @Override
                    public void onLoadFailed(Drawable draw)
                    {
                        super.onLoadFailed(draw);
                    }

                    @Override
                    protected void setResource(Bitmap bitmap) {
                        super.setResource(bitmap);
                        imageView.setImageBitmap(bitmap);
                        // The null check keeps a cleared target from reaching the file-writing
                        // code.
                        if (bitmap != null)
                            shareBitmap(bitmap);
                    }
                });
    }

    private void shareBitmap(Bitmap bitmap) {
        // A null URI means the PNG could not be written or exposed, so the user sees the generic
        // error snackbar instead of the chooser.
        Uri uri = saveBitmapAndGetUri(bitmap);
        if (uri == null) {
            appUtils.showSnackbar(
                    zoomLayout,
                    getResources().getString(R.string.txt_something_went_wrong),
                    getResources().getColor(R.color.snackbarBackGround),
                    getResources().getColor(R.color.snackBartext)
            );
            return;
        }

        // EXTRA_STREAM carries the content URI, and the read-grant flag lets the chosen app open
        // it without storage permission of its own.
        shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        shareIntent.setType("image/*");
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(shareIntent, "Share Opportunity"));

    }

    private Uri saveBitmapAndGetUri(Bitmap bmp) {

        checkStoragePermission();

        Uri uri = null;

            // Assigning the field here is what lets cleanupTempImages find the folder later; the
            // folder sits at the external storage root and is created when missing.
            picturesDir = Environment.getExternalStorageDirectory().getPath() + "/ThoughtLeadershipPictures/";
            File picturesDirectory = new File(picturesDir);
            if (picturesDirectory.exists() == false) {

                boolean directoryCreated = picturesDirectory.mkdirs();
                Log.d(TAG, "File Created: " + directoryCreated);
            }

            // The millisecond timestamp gives each share its own name of the form
            // share_image_<millis>.png.
            String strMyImagePath = picturesDir + "share_image_" + System.currentTimeMillis() + ".png";
            File myImageFile = new File(strMyImagePath);


            try {
                // If the file already exists, the thrown IOException is caught right away and only
                // logged. The stream below still opens the same path and overwrites it.
                boolean created = myImageFile.createNewFile();

                if(created)
                    Log.d(TAG, "File Created: " + created);
                 else
                     throw new IOException("Unable to create file at specified path. It already exists");

            } catch (IOException e) {
                Log.e("Exception", "IO Exception occured");
            }

            // The try-with-resources block closes the stream even when compress or getUriForFile
            // throws. PNG is lossless, so the quality value 90 has no effect. The authority string
            // must match a FileProvider registered for the app, and on any failure uri stays null.
            try (FileOutputStream out = new FileOutputStream(myImageFile)) {
                bmp.compress(Bitmap.CompressFormat.PNG, 90, out);

                uri = FileProvider.getUriForFile(this, "com.tcs.perspectives.helper.ImageFileProvider", myImageFile);

            } catch (FileNotFoundException e) {
                Log.e(TAG, "File not found Exception");
            } catch (IOException e) {
                Log.d(TAG, "IOEXCEPTION");
            }

       return uri;
    }

    /**
     * Deletes only the direct children and keeps the folder itself. File.delete returns false for
     * non-empty subfolders, and those results are ignored.
     */
    private void deleteDirectoryContents(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            String[] children = fileOrDirectory.list();
            if (children != null) {
                for (int i = 0; i < children.length; i++) {
                    new File(fileOrDirectory, children[i]).delete();
                }
            }
        } else {
            Log.e(TAG, "path was not found");
        }
    }

    /**
     * Two spellings of each key are read, and the later ones win when both are present: "assetId"
     * over "ASSET_ID", "link" over "INFOGRAPHICS", "unID" over "UNID". Example: UNID "5" with unID
     * "7" leaves unId at 7. A non-numeric id makes parseInt throw NumberFormatException, which is
     * not caught here. With no extras, link is null and assetId stays null.
     */
    private void readExtras(Bundle extras){
        if (extras == null) {
            link = null;
            unId = 0;
        } else {
            link = extras.getString("INFOGRAPHICS");
            assetId = extras.getString("ASSET_ID");

            String unIdStr = extras.getString("UNID");
            if(unIdStr!=null)
                unId = Integer.parseInt(unIdStr);

            if(extras.getString("assetId")!=null)
                assetId = extras.getString("assetId");

            if(extras.getString("link")!=null)
                link= extras.getString("link");

            unIdStr = extras.getString("unID");
            if(unIdStr!=null)
                unId = Integer.parseInt(unIdStr);

        }
    }
    /**
     * Receives the outcome of a bookmark action from handleActionResponse. It is called at most
     * once per parsed reply and never for network errors.
     */
    public interface ResultCallback {
        void onResult(boolean success);
    }
}
