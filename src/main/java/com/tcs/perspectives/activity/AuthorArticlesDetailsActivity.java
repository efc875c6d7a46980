/*
 * Shows one article. The post id and date come from the launching intent and drive a POST to the
 * article-detail endpoint. The JSON reply fills the title, the date label, the header image, the
 * bookmark icon and an HTML body shown in a WebView. The request is sent only from
 * onCreateOptionsMenu, after the bookmark menu item is stored, because the reply handler sets that
 * item's icon. Menu actions then reuse state from the reply: bookmarking posts the inverse of
 * bookmarkStatus and flips it on success, and download hands pdfUrl and articleTitle to
 * PdfDownloadTask, which saves the file and calls openPdf on the same path. In each of the three
 * reply handlers, a reply with exceptionCode -11 and no success key opens DownTimeActivity.
 */
package com.tcs.perspectives.activity;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.util.Linkify;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.tcs.perspectives.R;
import com.tcs.perspectives.model.PostItem;
import com.tcs.perspectives.helper.HelperUtils;
import com.tcs.perspectives.helper.SessionState;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthorArticlesDetailsActivity extends AppCompatActivity {

    private static final String TAG = AuthorArticlesDetailsActivity.class.getSimpleName();
    /**
     * Assigned in onCreateOptionsMenu. handleArticleDetails and handleBookmarkResponse both change
     * its icon, so they depend on the menu having been created first.
     */
    MenuItem bookmarkItem;
    WebView webView;
    /**
     * postId is read from the AUTHOR_ID intent extra and sent as p_id in every request.
     * articleDate is only handed on to PostItem.fromJson.
     */
    private String postId, articleDate;
    private String articleTitle;
    /**
     * Filled from pdf_url in the detail reply. The download menu passes it to PdfDownloadTask, so
     * it stays null until that reply has been parsed.
     */
    private String pdfUrl;
    /**
     * Set from p_bookmark_status and flipped after a successful toggle. Only "Yes" (ignoring case)
     * counts as bookmarked; any other value shows the plain icon.
     */
    private String bookmarkStatus;
    private LinearLayout rootLayout;
    public TextView titleView, dateView;
    public ImageView articleImage;
    public ProgressBar progressBar;
    public LinearLayout likeButton;
    /**
     * Shared by fetchArticleDetails and toggleBookmark. Each call replaces it, and the matching
     * reply handler dismisses whichever dialog was created last.
     */
    private ProgressDialog progressDialog;
    private HelperUtils connectionHelper;

    /**
     * Posts the opposite of the current bookmarkStatus to the action endpoint. Until
     * fetchArticleDetails has filled bookmarkStatus it is null, which counts as not bookmarked.
     */
    private void toggleBookmark() {
        try {

            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage("Loading...");
            progressDialog.show();
            // Touches outside the dialog cannot close it, so the screen stays blocked until
            // handleBookmarkResponse dismisses it.
            progressDialog.setCanceledOnTouchOutside(false);


            // The device's ANDROID_ID is sent as d_id here and in the other two requests.
            String deviceId = Settings.Secure.getString(getApplicationContext().getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            // Each call builds its own Volley queue rather than sharing one.
            RequestQueue requestQueue = Volley.newRequestQueue(AuthorArticlesDetailsActivity.this);
            final String requestBody = buildBookmarkJson(deviceId).toString();
            // A reply goes to handleBookmarkResponse. A network error is only logged, so
            // bookmarkStatus and the icon stay as they were.
            StringRequest stringRequest = new StringRequest(Request.Method.POST, getString(R.string.base_url) + getResources().getString(R.string.sub_url_ACTION_PERFORM), new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    handleBookmarkResponse(response);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e("VOLLEY.", "NoSuchAction Exception");
                }
            }) {
                @Override
                protected Response<String> parseNetworkResponse(NetworkResponse response) {
                    return super.parseNetworkResponse(response);
                }

                @Override
                public byte[] getBody() {
                    try {
                        // Sends the JSON as UTF-8 bytes. If UTF-8 is unsupported, the catch falls
                        // back to the platform's default charset.
                        return requestBody == null ? null : requestBody.getBytes("utf-8");
                    } catch (UnsupportedEncodingException uee) {
                        VolleyLog.wtf(
                                "Unsupported Encoding while trying to get the bytes of %s using %s",
                                requestBody, "utf-8");
                        return requestBody.getBytes();
                    }
                }

                @Override
                public String getBodyContentType() {
                    // Declares the body as JSON, matching what getBody sends.
                    return "application/json; charset=utf-8";
                }

                @Override
                public Map<String, String> getHeaders() {
                    return new HashMap<>();
                }
            };
            requestQueue.add(stringRequest);


        } catch (JSONException exception) {
            Log.e("Exception", "JSON Exception");
        }
    }

    private void setMenuIcon(MenuItem bookmarkItem, int drawable) {
        bookmarkItem.setIcon(drawable);
    }


    /**
     * Builds the PostItem whose title, label and content fill the views, passing articleDate along
     * with the reply JSON.
     */
    private PostItem parseArticle(JSONObject response, String articleDate) {
        return PostItem.fromJson(response, articleDate);
    }

    private void initViews() {
        webView = (WebView) findViewById(R.id.webview);
        WebSettings webSettings = webView.getSettings();
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        // This fixed size holds only until handleArticleDetails replaces it with the webview_text
        // dimension.
        webSettings.setDefaultFontSize(60);

        rootLayout = (LinearLayout) findViewById(R.id.root_view_layout);
        titleView = (TextView) findViewById(R.id.article_title);
        dateView = (TextView) findViewById(R.id.article_date);
        articleImage = (ImageView) findViewById(R.id.article_image);

        progressBar = (ProgressBar) findViewById(R.id.progress);

        likeButton = (LinearLayout) findViewById(R.id.bt_like);

        Bundle bundle = getIntent().getExtras();

        // The extra named AUTHOR_ID is used as the post id, p_id, for the detail, bookmark and
        // like requests.
        postId = bundle.getString("AUTHOR_ID");

        articleDate = bundle.getString("ARTICLE_DATE");


    }

    /**
     * Dismisses the dialog before parsing, so a malformed reply still unblocks the screen. When
     * statusMsg is "Successful" (ignoring case), both the icon and bookmarkStatus flip; for
     * example, "Yes" becomes "No" with the plain bookmark icon. A reply without statusMsg throws a
     * JSONException, which is logged, and the state is left unchanged.
     */
    private void handleBookmarkResponse(String response) {
        Log.i("VOLLEY.", response);
        progressDialog.dismiss();

        try {
            JSONObject jsonObject = new JSONObject(response);

            // The downtime check opens DownTimeActivity and finishes this screen only for a reply
            // that lacks success but has exceptionCode -11. The status check below still runs
            // after it.
            if (!jsonObject.has("success")) {
                if (jsonObject.has("exceptionCode")) {
                    String exceptionCode = jsonObject.getString("exceptionCode");

                    if (exceptionCode.equalsIgnoreCase("-11")) {
                        Intent downtimeIntent = new Intent(this, DownTimeActivity.class);
                        startActivity(downtimeIntent);
                        finish();
                    }
                }
            }

            JSONObject jsonObjectStatus = new JSONObject(response);
            String statusMsg = jsonObjectStatus.getString("statusMsg");
            if (statusMsg.equalsIgnoreCase("Successful")) {

                if ("Yes".equalsIgnoreCase(bookmarkStatus)) {
                    setMenuIcon(bookmarkItem, R.drawable.ic_bookmark_20);
                    bookmarkStatus = "No";
                } else {
                    setMenuIcon(bookmarkItem, R.drawable.ic_bookmark_done_new);
                    bookmarkStatus = "Yes";
                }
            }
        } catch (JSONException exception) {
            Log.i("Exception", "JSON Exception");
        }
    }

    /**
     * bflag is the state being requested, the inverse of the stored one. A stored "Yes" yields
     * "No"; "No", null or any other value yields "Yes".
     */
    private JSONObject buildBookmarkJson(String deviceId) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("p_id", postId);
        jsonObject.put("d_id", deviceId);
        if ("Yes".equalsIgnoreCase(bookmarkStatus))
            jsonObject.put("bflag", "No");
        else
            jsonObject.put("bflag", "Yes");
        return jsonObject;
    }

    /**
     * Fills the screen from the detail reply. pdf_url, p_title, p_bookmark_status and p_image are
     * read with getString, so if any is missing, the JSONException skips everything after it. That
     * includes the image, icon, text, WebView body and like listener, and the exception is only
     * logged.
     */
    private void handleArticleDetails(String response) {
        try {
            JSONObject jsonObject1 = new JSONObject(response);

            if (!jsonObject1.has("success")) {
                if (jsonObject1.has("exceptionCode")) {
                    String exceptionCode = jsonObject1.getString("exceptionCode");

                    if (exceptionCode.equalsIgnoreCase("-11")) {
                        Intent downtimeIntent = new Intent(this, DownTimeActivity.class);
                        startActivity(downtimeIntent);
                        finish();
                    }
                }
            }

            final JSONObject jsonObject = new JSONObject(response);
            final PostItem postItem = parseArticle(jsonObject, articleDate);

            pdfUrl = jsonObject.getString("pdf_url");

            articleTitle = jsonObject.getString("p_title");
            bookmarkStatus = jsonObject.getString("p_bookmark_status");

            // Loads p_image into articleImage, showing a half-size thumbnail first and the
            // no_image placeholder until then. Both listener callbacks hide progressBar, so the
            // spinner also goes away when loading fails.
            Glide.with(AuthorArticlesDetailsActivity.this)
                    .load(jsonObject.getString("p_image"))
                    .thumbnail(0.5F)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(R.drawable.no_image)
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            progressBar.setVisibility(View.GONE);
                            // Returning false lets Glide carry on with its own handling of the
                            // failure.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            // Because this returns false, Glide also sets the drawable on
                            // articleImage, so the same image is applied twice.
                            articleImage.setImageDrawable(resource);
                            progressBar.setVisibility(View.GONE);
                            return false;
                        }

                    })
                    .into(articleImage);

            // getString has returned a non-null value by this point. Only "Yes", ignoring case,
            // selects the filled icon.
            if (bookmarkStatus.equalsIgnoreCase("Yes")) {
                setMenuIcon(bookmarkItem, R.drawable.ic_bookmark_done_new);
            } else {
                setMenuIcon(bookmarkItem, R.drawable.ic_bookmark_20);
            }

            titleView.setText(postItem.getTitle());
            dateView.setText(postItem.getLabel());
            String htmlString = postItem.getContent();

            WebSettings set = webView.getSettings();
            // getDimension returns pixels; casting to int truncates the fraction, and the result
            // becomes the WebView's default font size.
            int size = (int) getResources().getDimension(R.dimen.webview_text);
            set.setDefaultFontSize(size);

            // Round-trips the HTML through a Spannable so Linkify can turn plain-text URLs, e-mail
            // addresses and phone numbers into links. Html.toHtml then writes them back out as
            // anchors inside a body tag.
            Spanned spannedHTMLData = Html.fromHtml(htmlString);
            Spannable spannable = new SpannableString(spannedHTMLData);
            Linkify.addLinks(spannable, Linkify.ALL);

            String converted = "<body>" + Html.toHtml(spannable) + "</body>";

            // Sent as base64, so a '#' or '%' in the article text reaches the page as it is.
            webView.loadData(Base64.encodeToString(converted.getBytes(), Base64.DEFAULT), "text/html; charset=UTF-8", "base64");

            // The listener is attached only after a reply parses, so taps before then do nothing.
            // Each tap always sends "Yes".
            likeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (connectionHelper.isNetworkAvailable()) {
                        updateLikeCount("Yes");
                    } else {
                        showNoInternetMessage();
                    }
                }
            });
        } catch (JSONException exception) {
            Log.e("Exception", "JSONException ");
        }
    }


    /**
     * Also runs initViews, so the views and intent extras are ready by the time onCreate returns.
     */
    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Article");
        initViews();

    }


    /**
     * Posts p_id, d_id and isTab to the article-detail endpoint. isTab is "N" when the
     * portrait_only resource is true and "Y" otherwise.
     */
    private void fetchArticleDetails() {
        try {

            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage("Loading...");
            progressDialog.show();
            progressDialog.setCanceledOnTouchOutside(false);

            RequestQueue requestQueue = Volley.newRequestQueue(AuthorArticlesDetailsActivity.this);
            JSONObject jsonObject = new JSONObject();
            String deviceId = Settings.Secure.getString(getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            jsonObject.put("p_id", postId);
            jsonObject.put("d_id", deviceId);
            jsonObject.put("isTab", getResources().getBoolean(R.bool.portrait_only) ? "N" : "Y");
            final String requestBody = jsonObject.toString();
            StringRequest stringRequest = new StringRequest(Request.Method.POST, getString(R.string.base_url) + getResources().getString(R.string.sub_url_GET_ARTICLE_DETAIL), new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    Log.i("VOLLEY.", response);
                    // Dismissed before handleArticleDetails parses, so a parse failure still
                    // clears the dialog.
                    progressDialog.dismiss();
                    handleArticleDetails(response);

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // A failed request is only logged and nothing on screen changes.
                    Log.e("VOLLEY.", "Error in processing asset details ");
                }
            }) {
                @Override
                protected Response<String> parseNetworkResponse(NetworkResponse response) {
                    return super.parseNetworkResponse(response);
                }

                @Override
                public byte[] getBody() {
                    try {
                        return requestBody == null ? null : requestBody.getBytes("utf-8");
                    } catch (UnsupportedEncodingException uee) {
                        Log.d(TAG, "Unsupported Encoding exception");
                        return requestBody.getBytes();
                    }
                }

                @Override
                public String getBodyContentType() {
                    return "application/json; charset=utf-8";
                }

            };

            requestQueue.add(stringRequest);


        } catch (JSONException exception) {
            Log.e("Exception", "Error in sending data");
        }
    }

    /**
     * Shows the no-connection message in a snackbar on rootLayout, using the app's snackbar
     * background and text colours.
     */
    private void showNoInternetMessage() {
        final String msg = getResources().getString(R.string.msg_no_internet_connection);

        HelperUtils.showSnackbar(rootLayout, msg, getResources().getColor(R.color.snackbarBackGround), getResources().getColor(R.color.snackBartext));

    }

    /**
     * Posts flag as lflag to the action endpoint, together with the post and device ids. No dialog
     * is shown, and the reply is checked only for the downtime code, so nothing on screen changes
     * after a like.
     */
    public void updateLikeCount(String flag) {
        try {
            String deviceId = Settings.Secure.getString(getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            RequestQueue requestQueue = Volley.newRequestQueue(AuthorArticlesDetailsActivity.this);

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("p_id", postId);
            jsonObject.put("d_id", deviceId);
            jsonObject.put("lflag", flag);

            final String requestBody = jsonObject.toString();
            StringRequest stringRequest = new StringRequest(Request.Method.POST, getString(R.string.base_url) + getResources().getString(R.string.sub_url_ACTION_PERFORM), new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    Log.i("VOLLEY.", response);
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        if (!jsonObject.has("success")) {
                            if (jsonObject.has("exceptionCode")) {
                                String exceptionCode = jsonObject.getString("exceptionCode");

                                if (exceptionCode.equalsIgnoreCase("-11")) {
                                    Intent downtimeIntent = new Intent(AuthorArticlesDetailsActivity.this, DownTimeActivity.class);
                                    startActivity(downtimeIntent);
                                    finish();
                                }
                            }
                        }
                    } catch (JSONException exception) {
                        Log.i("Exception", "JSON Exception");
                    }

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e("VOLLEY.", "Volley Error");
                }
            }) {
                @Override
                protected Response<String> parseNetworkResponse(NetworkResponse response) {
                    // Logs the raw reply bytes as a number array before the usual string parsing.
                    Log.d(TAG, Arrays.toString(response.data));
                    return super.parseNetworkResponse(response);
                }

                @Override
                public byte[] getBody() {
                    try {
                        return requestBody == null ? null : requestBody.getBytes("utf-8");
                    } catch (UnsupportedEncodingException uee) {
                        VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", requestBody, "utf-8");
                        return requestBody.getBytes();
                    }
                }

                @Override
                public String getBodyContentType() {
                    return "application/json; charset=utf-8";
                }


            };

            requestQueue.add(stringRequest);


        } catch (JSONException exception) {
            Log.e(TAG, "Exception in like count");
        }
    }

    /**
     * Opens the file PdfDownloadTask saved, rebuilding its path from articleTitle; a title "Cloud"
     * points to ThoughtLeadership/Cloud.pdf under external storage. If no installed app handles
     * application/pdf, a toast is shown instead of a crash.
     */
    public void openPdf() {

        File file = new File(Environment.getExternalStorageDirectory() + "/ThoughtLeadership/" + articleTitle + ".pdf");
        Uri artPath = Uri.fromFile(file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(artPath, "application/pdf");
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);


        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(AuthorArticlesDetailsActivity.this, "No Application available to view PDF", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The screen is locked to portrait only where the portrait_only boolean resource is true.
        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.activity_author_article);

        connectionHelper = new HelperUtils(getApplicationContext());

        setupToolbar();

        SessionState.getInstance().setLoaded(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);

        // Titles are set by position, so items 0, 1 and 2 of menu_main must be bookmark, share and
        // download, in that order.
        menu.getItem(0).setTitle(R.string.title_bookmark_menu);
        menu.getItem(1).setTitle(R.string.title_share_menu);
        menu.getItem(2).setTitle(R.string.title_download_menu);

        bookmarkItem = menu.getItem(0);
        // Fetching here rather than in onCreate ensures bookmarkItem is set before
        // handleArticleDetails calls setMenuIcon on it. Every run of this method sends a new
        // request.
        fetchArticleDetails();

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {

            case R.id.bookmark:
                if (connectionHelper.isNetworkAvailable()) {
                    toggleBookmark();

                    Log.i("item id ", item.getItemId() + "");
                } else {
                    showNoInternetMessage();
                }
                return true;

            case R.id.share:
                if (connectionHelper.isNetworkAvailable()) {
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    // Shares a fixed text string through the system chooser; the article itself is
                    // not attached.
                    sendIntent.putExtra(Intent.EXTRA_TEXT, "This is my text to send.");
                    sendIntent.setType("text/plain");
                    startActivity(Intent.createChooser(sendIntent, "Share via"));
                    Log.i("item id ", item.getItemId() + "");
                } else {
                    showNoInternetMessage();
                }
                return true;

            case R.id.download:

                if (connectionHelper.isNetworkAvailable()) {
                    // Needs the detail reply first, because pdfUrl and articleTitle are null until
                    // then. The file name is articleTitle plus ".pdf", the same name openPdf looks
                    // for.
                    new AuthorArticlesDetailsActivity.PdfDownloadTask().execute(pdfUrl, articleTitle + ".pdf");

                    Log.i("item id ", item.getItemId() + "");
                } else {
                    showNoInternetMessage();
                }
                return true;

            // Java matches case labels in any order, so placing default before android.R.id.home
            // does not hide the home case.
            default:

                return super.onOptionsItemSelected(item);

            case android.R.id.home:

                onBackPressed();

                return true;
        }

    }

    /**
     * Downloads a PDF into external storage/ThoughtLeadership, then opens it. Arguments are the
     * URL and the file name. It returns "pass" only once the download has been written.
     */
    private class PdfDownloadTask extends AsyncTask<String, String, String> {

        /**
         * Stays "fail" on every early return and on a download error. Only a completed
         * DownloadUtils.downloadFile call sets "pass".
         */
        private String result = "fail";
        /**
         * The task's own dialog, separate from the activity field of the same name. onPreExecute
         * shows it and onPostExecute dismisses it.
         */
        ProgressDialog progressDialog;

        @Override
        protected String doInBackground(String... strings) {
            String url = strings[0];
            String fileName = strings[1];

            File dir = new File(Environment.getExternalStorageDirectory(), "ThoughtLeadership");

            if (!dir.exists()) {
                // A failed mkdirs is only logged, and the task goes on.
                if (!dir.mkdirs()) {
                    Log.d("App", "failed to create directory");
                }
            }

            String root = Environment.getDataDirectory().toString();
            Log.e("PDF", root);
            File file = new File(dir, fileName);

            try {
                // Rejects a file name that resolves outside dir. A title "../x" gives a canonical
                // path ending in /x.pdf, which lacks the ThoughtLeadership/ prefix, so the task
                // returns "fail". Appending the separator stops a sibling folder such as
                // ThoughtLeadershipOld from passing the check.
                if (!file.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) {
                    Log.e("PDF", "Invalid file name");
                    return result;
                }
            } catch (IOException ex) {
                Log.e("Exception", "IO Exception");
                return result;
            }

            try {
                // false only means the file already exists, and the download overwrites it.
                boolean fileCreated = file.createNewFile();

                if (!fileCreated) {
                    Log.d(TAG, " " + fileCreated);
                }
            } catch (IOException ex) {
                // A failed create is only logged, and the download is still attempted.
                Log.e("Exception", "FILENOTFOUND Exception");
            }

            try {
                // Any IOException from the download leaves result as "fail".
                DownloadUtils.downloadFile(url, file);
                result = "pass";
            } catch (IOException ex) {
                Log.e("Exception", "IO Exception");
            }
            return result;
        }


        @Override
        protected void onPostExecute(String result) {
            // Runs on the main thread after doInBackground. It always dismisses the dialog, and it
            // opens the PDF only on "pass".
            progressDialog.dismiss();
            if (result.equalsIgnoreCase("pass")) {
                openPdf();
            }
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(AuthorArticlesDetailsActivity.this);
            progressDialog.setMessage("Loading...");
            progressDialog.show();
        }
    }
}
