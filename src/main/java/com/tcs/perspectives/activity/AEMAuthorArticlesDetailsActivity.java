/*
 * Shows one article or blog post: it asks the server for the article's details and renders the
 * returned card as a title, banner image, like and view counts, an HTML body in a WebView, and
 * author and related-item lists. The user can like, bookmark, share and download it as a PDF. The
 * article is chosen by the launch extras, by a new intent delivered to the running screen, or by a
 * deep link whose share URL is first resolved to an asset id through a search request. Each server
 * call goes through PrcpClient, and an HTTP 403 fetches a CSRF token and sends the same request
 * again. The last response string is kept so a rotation can redraw without a new request, and when
 * offline a cached response is read from the Room database. A timer counts seconds while the
 * screen is in front, and onDestroy stores that count with the article id as an analytics row.
 */
package com.tcs.perspectives.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.tcs.perspectives.R;
import com.tcs.perspectives.adapter.RelatedAssetsAdapter;
import com.tcs.perspectives.adapter.ArticleAuthorsAdapter;
import com.tcs.perspectives.author.InFocusFragment;
import com.tcs.perspectives.helper.DividerItemDecoration;
import com.tcs.perspectives.helper.HelperUtils;
import com.tcs.perspectives.helper.PrcpClient;
import com.tcs.perspectives.helper.SessionState;
import com.tcs.perspectives.model.ArticleDetail;
import com.tcs.perspectives.model.ArticleSummary;
import com.tcs.perspectives.model.Author;
import com.tcs.perspectives.network.NetworkChangeReceiver;
import com.tcs.perspectives.room.AemDetailsEntity;
import com.tcs.perspectives.room.ArticleAnalyticsEntity;
import com.tcs.perspectives.room.PerspectiveAppDatabase;
import com.tcs.perspectives.room.PerspectiveDatabaseProvider;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity screen to show Article Detail fetching data from PrcpServer and AEM
 */

public class AEMAuthorArticlesDetailsActivity extends AppCompatActivity
        implements View.OnTouchListener {
    private static final String TAG = AEMAuthorArticlesDetailsActivity.class.getSimpleName();
    /**
     * Set once a response has been rendered; bookmark, share and download only act while it is
     * true, and before that a tap can at most report a missing connection.
     */
    public boolean isArticleLoaded = false;

    public ProgressBar progress;
    public TextView articleTitle;
    public TextView articleDate;
    public ImageView articleImage;
    public TextView likeCount;
    public TextView viewCount;
    /**
     * Displays the article body; updateView fills it with the description wrapped in inline CSS,
     * and its touches also reach onTouch so taps on images can be caught.
     */
    public WebView webView;
    /**
     * Mirrors the server's bookmark flag; it is set from the article's isBookmarked value and
     * flipped after each successful bookmark or unbookmark call, and it picks both the menu icon
     * and which action the next tap sends.
     */
    boolean isBookmarked = false;
    /**
     * Set true in onCreate; onResume skips its footer check while it is true.
     */
    boolean isCreated = false;

    /**
     * Intent whose UNID extra supplies the notification id; taken from getIntent() in
     * initializeView and replaced by each intent passed to onNewIntent.
     */
    Intent launchIntent;
    /**
     * Id sent as asset_Id with like, bookmark, share and download actions; updateView overwrites
     * it with the id of the article it renders.
     */
    String assetId;
    IntentFilter intentFilter;
    NestedScrollView nestedScrollView;
    LinearLayout footerAEM;
    /**
     * Value of an assetId key found in a new intent; being a field, it keeps the earlier intent's
     * value when a later intent has no such key.
     */
    String newAssetId;
    /**
     * Touch-down position in density-independent units, compared with the release position in
     * onTouch to tell a tap from a scroll.
     */
    float downXValue;
    float downYValue;
    /**
     * Article last rendered by updateView; onPrepareOptionsMenu reads it to enable or dim share
     * and download, and it is null until the first render.
     */
    private ArticleDetail currentArticle;
    private String shareTitle;
    private String pdfUrl;
    private String shareUrl;
    private String pdfName;
    /**
     * Ticks readingSeconds once a second while the screen is resumed; a new Timer is made on each
     * resume because a cancelled java.util.Timer cannot be scheduled again.
     */
    private Timer timer;

    private ImageView imgLike;

    private LinearLayout lytLike;
    private LinearLayout lytLikeViewCount;
    private HelperUtils helperUtils;
    private RelativeLayout mainLayout;
    private MenuItem bookmarkMenuItem;
    private MenuItem shareMenuItem;
    private MenuItem downloadMenuItem;
    private SharedPreferences settings;
    private RecyclerView authorRecyclerView;
    private RecyclerView recyclerView;
    private ArticleAuthorsAdapter authorAdapter;
    private RelatedAssetsAdapter articleAdapter;
    private ArrayList<Author> authorModelList;
    private ArrayList<ArticleSummary> relatedModelList = new ArrayList<>();
    private TextView txtAbout;
    private TextView txtRelated;
    private View authorView;
    /**
     * Notification id parsed from the UNID or unID extra; it is added to the detail request only
     * when non-zero, and a non-zero value makes each successful detail fetch decrement the
     * notification count.
     */
    private int unId;
    /**
     * Id that the reading time is saved against in onDestroy; each path that picks an article id
     * assigns it, and a null value skips the save.
     */
    private String filterValue;
    /**
     * Start time of the reading session, taken in onResume while readingSeconds is still zero and
     * stored with the analytics row.
     */
    private String articleTimeStamp;
    private PerspectiveAppDatabase database;
    /**
     * Row id returned by the most recent analytics insert.
     */
    private long lastSavedRowId;

    private RelativeLayout lytSomethingWrong;
    private Button btnRetry;
    private RelativeLayout lytArticleDetail;
    /**
     * Listens for the broadcast registered in onResume (action broadCastName, sender permission
     * required) and dismisses the progress dialog when the message extra reads CONNECTED in any
     * case.
     */
    final BroadcastReceiver networkChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String state = intent.getExtras().getString("message");

            if (state.equalsIgnoreCase("CONNECTED")) {
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();
            }
        }
    };
    /**
     * Whether the current user has liked this article; a like request is sent only while it is
     * false, so further taps after a successful like do nothing.
     */
    private boolean liked = false;
    /**
     * Raw response from the detail request or the database cache; updateBookmarkInCache rewrites
     * its isBookmarked field and stores it back, so an offline reopen shows the new bookmark
     * state.
     */
    private String articleResponse;
    /**
     * Last network response rendered, saved in onSaveInstanceState and replayed by dataRotate or
     * showArticleFromSavedResponse instead of a new request after a rotation.
     */
    private String saveDataOnRotation = "";
    /**
     * Scroll offsets saved before rotation; updateView scrolls back to them when it renders a
     * replayed response.
     */
    private int savedScrollX = 0;
    private int savedScrollY = 0;
    /**
     * Seconds counted by the timer task on the timer's background thread; zero means no session
     * has started yet, which onResume uses to take a fresh start timestamp.
     */
    private long readingSeconds = 0;
    private ProgressDialog progressDialog;
    /**
     * Set by onPause when it cancels a timer, so onResume starts a new one and counting continues
     * from the current readingSeconds.
     */
    private boolean timerPaused = false;
    /**
     * True while the null-response dialog is open; the error paths check it so failures arriving
     * together raise a single dialog, and the dialog's OK button clears it.
     */
    boolean isErrorDialogShown = false;
    /**
     * Restored as true from saved state after a rotation; while true, fetchArticleDetails and
     * fetchArticleByAssetId replay saveDataOnRotation instead of calling the server, and the retry
     * button and onNewIntent set it back to false.
     */
    private boolean isDeviceRotated;

    /**
     * Sizes the banner to 39% of the full display width, system bars included since getRealMetrics
     * is used; a 1080-pixel-wide display gives 1080 × 0.39 = 421.2, cast down to 421 pixels.
     * Called after each render and each configuration change so the height follows the current
     * width.
     */
    private void setBannerHeight(ImageView imageView) {
        //for getting width/height of screen
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        double i = metrics.widthPixels * 0.39;
        int result = (int) i;
        imageView.getLayoutParams().height = result;
    }

    private void showNoInternet() {
        HelperUtils.showSnackbar(mainLayout, getResources().getString(R.string.msg_no_internet_connection)
                , getResources().getColor(R.color.snackbarBackGround), getResources().getColor(R.color.snackBartext));
    }

    private ArticleDetail parseArticle(JSONObject cardObject) {
        return ArticleDetail.fromJson(cardObject);
    }

    /**
     * Renders a detail response held as a string, shared by the network, rotation and database
     * paths: only a success value of "true", in any case, leads to updateView with the first
     * element of search_result.cards and sets isArticleLoaded; any other value shows the retry
     * panel unless the error dialog is already open.
     */
    private void onArticleLoadSuccess(String responseString) {
        // A reply that comes after the user has left the screen is dropped
        if (isDestroyed()) {
            return;
        }
        try {
            if (new JSONObject(responseString).getString("success").equalsIgnoreCase("true")) {
                lytArticleDetail.setVisibility(View.VISIBLE);
                JSONObject responseJson = new JSONObject(responseString);
                JSONObject search_result = responseJson.getJSONObject("search_result");
                JSONArray cards = search_result.getJSONArray("cards");
                JSONObject data = cards.getJSONObject(0);
                updateView(parseArticle(data));
                isArticleLoaded = true;
                lytSomethingWrong.setVisibility(View.GONE);
            } else if (!isErrorDialogShown) {
                showRetryView();
            }
        } catch (JSONException e) {
            // A malformed body, or one without success, search_result or a first card, ends here:
            // only a log line is written, and neither the article nor the retry panel is shown by
            // this call.
            Log.e("Exception", "error occurred in response data");
        }
    }

    /**
     * Shows the error panel with its retry button; retry clears isDeviceRotated first, because
     * while it is true fetchArticleDetails would replay the saved response instead of asking the
     * server again. The click listener is set anew on each call, replacing the previous one.
     */
    private void showRetryView() {
        Log.e(TAG, "inside retry");
        lytSomethingWrong.setVisibility(View.VISIBLE);

        //retry button
        btnRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isDeviceRotated = false;
                fetchArticleDetails();
            }
        });
    }

    /**
     * Fills every part of the screen from one parsed article and binds the like and banner
     * handlers to it; a null article switches to the error panel with a service-failure snackbar
     * and nothing else is drawn.
     */
    private void updateView(ArticleDetail articleModel) {
        if (articleModel == null) {
            lytArticleDetail.setVisibility(View.GONE);
            lytSomethingWrong.setVisibility(View.VISIBLE);
            HelperUtils.showSnackbar(mainLayout, getResources().getString(R.string.ServiceFailure)
                    , getResources().getColor(R.color.snackbarBackGround), getResources().getColor(R.color.snackBartext));
            return;
        }

        setActionBarTitle(articleModel);

        // Kept so onPrepareOptionsMenu can re-apply the share and download states each time the
        // menu is invalidated.
        currentArticle = articleModel;


        // These change the menu items only if onCreateOptionsMenu has already run; otherwise
        // onPrepareOptionsMenu applies the same rules once the menu exists.
        checkHideDownload(articleModel);
        checkHideShare(articleModel);
        Log.e(TAG, "inside showArticle");
        // for loading  Authors details
        authorModelList = ArticleDetail.getAuthors();
        // for loading related article
        relatedModelList = ArticleDetail.getRelatedAssets();
        // Replaces the id taken from the intent with the one the server returned; like, bookmark,
        // share and download all send this value.
        assetId = articleModel.getArticleId();

        authorAdapter.notifyDataSetChanged();
        // A fresh adapter and layout manager are bound to the list just read from ArticleDetail,
        // so the recycler view shows this article's authors; the same is done for related items
        // below.
        authorAdapter = new ArticleAuthorsAdapter(this, authorModelList, true);
        authorRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        authorRecyclerView.setAdapter(authorAdapter);

        // to modify related articles layout
        articleAdapter.notifyDataSetChanged();
        articleAdapter = new RelatedAssetsAdapter(this, relatedModelList, Boolean.TRUE, true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(articleAdapter);

        articleTitle.setText(articleModel.getTitle());
        // Counts are shown exactly as the strings the model gives; the like handler parses the
        // same like string later to add one.
        likeCount.setText(articleModel.getLikes());
        String data = articleModel.getDescription();

        // The linkified spanned copy is only written to the log; the WebView below receives the
        // raw description HTML, not this text.
        SpannableString s = new SpannableString(Html.fromHtml(articleModel.getDescription()));

        Linkify.addLinks(s, Linkify.ALL);
        Log.e(TAG, Html.toHtml(s));

        final String mimeType = "text/html; charset=UTF-8";
        // The inline CSS keeps images and tables within the screen width, wraps long links and
        // paragraphs, and sets text colour and sizes; the description is placed between this
        // opening markup and the closing markup below.
        final String htmlStartTag = "<html><head><style>img{max-width:100%;height:auto !important;width:auto !important;} a {word-wrap: break-word;font-size:18px;color:#5D9BF5;}  p {word-wrap: break-word;line-height: 28px; font-size: 19px; } table{max-width:100%;width:auto !important;}; </style></head><body text=\"#313131\" style='margin:0; padding:0;'>";
        final String htmlEndTag = "<span style=\"font-family: 'Lato-Regular';\" ><html><head><style>img{max-width:100%;height:auto !important;width:auto !important;} a {word-wrap: break-word;font-size:18px;color:#5D9BF5;}  p {word-wrap: break-word;line-height: 28px; font-size: 19px; } table{max-width:100%;width:auto !important;}; </style></head><body text=\"#313131\" style='margin:0; padding:0;'> </span></body></html>";

        final String html = htmlStartTag + data + htmlEndTag;

        // With a null base URL the page loads as data with about:blank as its origin; links in it
        // go through shouldOverrideUrl, and onPageFinished reveals the author and related sections
        // once loading reaches 100.
        webView.loadDataWithBaseURL(null, html, mimeType, null, null);
        updateLikeUI(articleModel);
        articleDate.setText(HelperUtils.formatMonthYear(articleModel.getPublishedDate()));
        viewCount.setText(articleModel.getViews());

        // The banner height is recomputed only on builds that allow rotation; portrait-only builds
        // keep the height from the layout.
        boolean portraitOnly = getResources().getBoolean(R.bool.portrait_only);
        if (!portraitOnly) {
            // for change in image view height on rotation
            setBannerHeight(articleImage);
        }
        // The banner first shows a half-size thumbnail, is cached on disk in both source and
        // transformed forms, and shows the placeholder meanwhile. Both listener callbacks hide the
        // spinner and return false, so Glide still sets the image or error drawable itself.
        Glide.with(this).load(articleModel.getAssetLink())
                .thumbnail(0.5F)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .placeholder(R.drawable.no_image_banner)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException glideException, Object o, Target<Drawable> target, boolean b) {
                        progress.setVisibility(View.GONE);
                        return false;
                    }


                    @Override
                    public boolean onResourceReady(Drawable drawable, Object o, Target<Drawable> target, DataSource dataSource, boolean b) {
                        progress.setVisibility(View.GONE);
                        return false;
                    }
                })
                .into(articleImage);

        // Tapping the banner opens the zoom screen only when the article has an image link.
        if (articleModel.getAssetLink() != null) {
            articleImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openZoomableImage(articleModel);
                }
            });

        }

        // Stored for the download, open-PDF and share actions, which run later from menu taps; the
        // title also serves as the PDF file name.
        pdfName = articleModel.getTitle();
        pdfUrl = articleModel.getDownloadLink();
        shareUrl = articleModel.getAssetShareLink();
        shareTitle = articleModel.getTitle();

        // The like handler is bound to this article: while not yet liked and online, it sends a
        // like action and on success shows the model's count plus one, so "41" becomes "42", fills
        // the thumb icon, announces the change for accessibility and disables the icon. The count
        // comes from the model, not from the text view.
        lytLike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (helperUtils.isNetworkAvailable()) {
                    if (!liked) {
                        sendAction("like", new ResultCallback() {
                            @Override
                            public void onResult(boolean isSuccess) {
                                if (isSuccess) {
                                    int countInt = Integer.parseInt(articleModel.getLikes());

                                    countInt = countInt + 1;
                                    likeCount.setText(String.valueOf(countInt));

                                    imgLike.setBackgroundResource(R.drawable.ic_thumb_up_on_new_16_16);
                                    imgLike.announceForAccessibility(getString(R.string.like_button_clicked));

                                    imgLike.setEnabled(false);

                                    liked = true;

                                }
                            }
                        });
                    }
                } else {
                    showNoInternet();
                }
            }
        });
        // Scroll is restored only while isDeviceRotated holds, which is when a saved response is
        // being replayed after rotation; the offsets come from onSaveInstanceState.
        if (isDeviceRotated) {
            nestedScrollView.scrollTo(savedScrollX, savedScrollY);
        }
    }

    /**
     * Picks the toolbar title from the category, ignoring case: "article" sets "Article " with its
     * trailing space and "blog" sets "Blog"; any other category keeps the title already shown,
     * which is empty for the first article.
     */
    private void setActionBarTitle(ArticleDetail articleModel) {
        if ("article".equalsIgnoreCase(articleModel.getCategory())) {
            getSupportActionBar().setTitle("Article ");
        } else if ("blog".equalsIgnoreCase(articleModel.getCategory())) {
            getSupportActionBar().setTitle("Blog");
        }
    }

    /**
     * Syncs the like icon and bookmark state with the server flags, where "Y" in any case means
     * set. The like icon is disabled once liked, as this screen sends no unlike action. The
     * bookmark icon changes only if the menu exists, but isBookmarked is set in both cases so
     * onPrepareOptionsMenu can draw it later.
     */
    private void updateLikeUI(ArticleDetail articleModel) {
        if (articleModel.getIsLiked().equalsIgnoreCase("Y")) {
            imgLike.setBackgroundResource(R.drawable.ic_thumb_up_on_new_16_16);
            imgLike.setEnabled(false);
            liked = true;
        } else {
            Log.e(TAG, "not like this");
            imgLike.setBackgroundResource(R.drawable.ic_thumb_up_new_16_16);
            imgLike.setEnabled(true);
            liked = false;
        }
        boolean bookmarked = articleModel.getIsBookmarked().equalsIgnoreCase("Y");
        if (bookmarkMenuItem != null) {
            setMenuIcon(bookmarkMenuItem, "", bookmarked ? R.drawable.ic_bookmark_on_new_24_24 : R.drawable.ic_bookmark_new_24_24);
        }
        isBookmarked = bookmarked;
    }

    /**
     * A disallowed item is disabled and its icon alpha set to 80 of 255, roughly 31% opacity, and
     * an allowed one is restored to 255; nothing happens before the menu exists or before an
     * article is rendered.
     */
    private void checkHideDownload(ArticleDetail articleModel) {
        if (downloadMenuItem != null && articleModel != null) {
            if (!articleModel.isDownloadable()) {
                downloadMenuItem.setEnabled(false);
                downloadMenuItem.getIcon().setAlpha(80);

            } else {
                downloadMenuItem.setEnabled(true);
                downloadMenuItem.getIcon().setAlpha(255);
            }
        }
    }

    /**
     * Same rule as checkHideDownload, driven by the article's shareable flag instead.
     */
    private void checkHideShare(ArticleDetail articleModel) {
        if (shareMenuItem != null && articleModel != null) {
            if (!articleModel.isShareable()) {

                shareMenuItem.setEnabled(false);
                shareMenuItem.getIcon().setAlpha(80);
            } else {
                shareMenuItem.setEnabled(true);
                shareMenuItem.getIcon().setAlpha(255);
            }
        }

    }

    /**
     * Requests the article named by the launch extras, unless a rotation left a saved response, in
     * which case dataRotate replays it with no request. The body carries the project name, the id,
     * the stored UID (0 when absent), the notification id when non-zero, and isTab, which is "Y"
     * on builds that allow rotation and "N" on portrait-only builds.
     */
    private void fetchArticleDetails() {
        String articleId = "";
        if (!isDeviceRotated) {
            try {
                Bundle extras = getIntent().getExtras();
                JSONObject requestJson = new JSONObject();

                // Also sets unId, filterValue and possibly assetId as side effects; with no extras
                // the id stays as initialised above.
                articleId = readExtras(extras, articleId);

                requestJson.put("projectName", "perspectives");
                requestJson.put("filterValue", articleId);
                requestJson.put("uid", settings.getInt("UID", 0));
                if (unId != 0) {
                    requestJson.put("unId", unId);
                }
                boolean portraitOnly = getResources().getBoolean(R.bool.portrait_only);
                requestJson.put("isTab", portraitOnly ? "N" : "Y");
                PrcpClient prcpClient = new PrcpClient(AEMAuthorArticlesDetailsActivity.this);
                prcpClient.sendRequest(requestJson.toString(), getResources().getString(R.string.sub_url_GET_ARTICLE_DETAIL), true, new PrcpClient.ResponseCallback() {
                    @Override
                    public void onSuccess(String s) {
                        // A non-zero unId means the screen was opened with a notification id; each
                        // successful response then decrements the notification count.
                        if (unId != 0) HelperUtils.decrementNotificationCount(AEMAuthorArticlesDetailsActivity.this);
                        lytLikeViewCount.setVisibility(View.VISIBLE);
                        if (!HelperUtils.isNullOrEmpty(s)) {
                            // Two copies are kept: articleResponse is the one bookmark changes are
                            // written into, and saveDataOnRotation the one replayed after
                            // rotation.
                            articleResponse = s;
                            saveDataOnRotation = s;
                            onArticleLoadSuccess(s);
                        } else if (!isErrorDialogShown) {
                            showRetryView();
                        }
                    }

                    @Override
                    public void onError(VolleyError error) {
                        handleArticleError(error);
                    }
                });

            } catch (JSONException e) {
                Log.e(TAG, "........................");
                Log.e("Exception", "Error is displaying articles");
            }
        } else {
            dataRotate();
        }
    }

    /**
     * A 403 is treated as a stale CSRF token: a new token is fetched and, when one comes back,
     * handleArticleRetryResponse repeats the request. Any other error, including one with no
     * network response, shows the retry panel, while a failed token fetch is only logged.
     */
    private void handleArticleError(VolleyError error) {
        if (error.networkResponse != null && error.networkResponse.statusCode == HttpURLConnection.HTTP_FORBIDDEN) {
            PrcpClient prcClientRetry = new PrcpClient(AEMAuthorArticlesDetailsActivity.this);
            prcClientRetry.fetchCsrfToken(new PrcpClient.ResponseCallback() {
                @Override
                public void onSuccess(String response) {
                    handleArticleRetryResponse(response);
                }

                @Override
                public void onError(VolleyError error) {
                    Log.e(TAG, "Exception in article response");
                }
            });
        } else {
            showRetryView();
        }
    }

    /**
     * Repeats the detail request after a token refresh only when the token response is non-empty
     * and the device is online; an empty token response does nothing.
     */
    private void handleArticleRetryResponse(String response) {
        if (!HelperUtils.isNullOrEmpty(response)) {
            if (helperUtils.isNetworkAvailable()) {
                fetchArticleDetails();
            } else {
                showNoInternet();
            }
        }
    }

    /**
     * Resolves the article id and the notification id from the launch data. The UNID extra of
     * launchIntent and the unID extra of the bundle both set unId, the bundle one last, so it wins
     * when both exist. The id comes from AUTHOR_ARTICLE_DETAIL, else from assetId, but a non-null
     * assetId then overrides it: extras holding AUTHOR_ARTICLE_DETAIL=a1 and assetId=b2 return b2
     * and also set assetId and filterValue to b2.
     */
    private String readExtras(Bundle extras, String articleId) {
        if ((launchIntent != null && launchIntent.getStringExtra("UNID") == null)) {
            Log.d(TAG, "Empty value");
        } else if ((launchIntent != null && launchIntent.getStringExtra("UNID") != null)) {
            unId = Integer.parseInt(launchIntent.getStringExtra("UNID"));
        }

        if (extras != null) {
            articleId = extras.getString("AUTHOR_ARTICLE_DETAIL");
            filterValue = articleId;
            Log.d(TAG, "showArticleDetail..." + filterValue);
            if (articleId != null) {
                Log.d(TAG, articleId);
            } else {
                articleId = extras.getString("assetId");
                filterValue = articleId;
                Log.d(TAG, "showArticleDetail..." + filterValue);
            }
        }
        if (extras != null && extras.getString("assetId") != null) {
            articleId = extras.getString("assetId");
            assetId = articleId;
            filterValue = articleId;
            Log.d(TAG, "showArticleDetail..." + filterValue);
        }
        if (extras != null && extras.getString("unID") != null) {
            unId = Integer.parseInt(extras.getString("unID"));
        }
        return articleId;
    }

    /**
     * Replays the response saved before rotation; when none was saved, nothing is drawn and no
     * request is sent.
     */
    private void dataRotate() {
        // load data after rotation
        if (saveDataOnRotation != null && !"".equalsIgnoreCase(saveDataOnRotation)) {
            onArticleLoadSuccess(saveDataOnRotation);
        }
    }

    /**
     * Shows a one-button dialog for an empty or failed server reply; the flag is set first so
     * failures arriving meanwhile do not open a second dialog, and it is cleared when OK is
     * pressed.
     */
    private void showNullResponseDialog() {
        isErrorDialogShown = true;
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle("TCS Perspectives");
        alert.setMessage(getResources().getText(R.string.NullResponseFromServer));
        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {

                Log.d(TAG, dialog.toString() + String.valueOf(whichButton));

                AlertDialog.Builder builder = new AlertDialog.Builder(AEMAuthorArticlesDetailsActivity.this);

                TextView title = new TextView(AEMAuthorArticlesDetailsActivity.this);
                title.setText("Central");
                title.setGravity(Gravity.CENTER_HORIZONTAL);
                builder.setView(title);
                isErrorDialogShown = false;
            }
        });
        alert.show();
    }

    /**
     * Opens the full-screen image viewer with the banner URL; a connection is required, since the
     * viewer receives only the URL and not the loaded image.
     */
    private void openZoomableImage(ArticleDetail data) {
        if (helperUtils.isNetworkAvailable()) {

            Intent intent = new Intent(AEMAuthorArticlesDetailsActivity.this, ZoomableActivity.class);
            intent.putExtra("IMAGE_URL", data.getAssetLink());
            startActivity(intent);
        } else {
            showNoInternet();
        }
    }

    /**
     * Looks up the views, builds the adapters over empty lists, reads the shared preferences,
     * creates helperUtils and configures the WebView; onCreate must call it before anything
     * touches settings, helperUtils or these views, since all are assigned here.
     */
    @SuppressLint("JavascriptInterface")
    private void initializeView() {

        authorView = findViewById(R.id.view_divider_about_the_authors);
        txtAbout = (TextView) findViewById(R.id.txt_authors);

        webView = (WebView) findViewById(R.id.webview);
        webView.getSettings();

        // As an ARGB int, 0xffffff has an alpha of zero, so the WebView background is transparent
        // and the layout behind it shows through.
        webView.setBackgroundColor(0xffffff);
        articleTitle = findViewById(R.id.article_title);
        articleDate = findViewById(R.id.article_date);
        articleImage = findViewById(R.id.article_image);
        progress = findViewById(R.id.progress);

        imgLike = (ImageView) findViewById(R.id.img_like);
        lytLike = (LinearLayout) findViewById(R.id.like_container);
        lytLikeViewCount = (LinearLayout) findViewById(R.id.lyt_like_view_count);
        nestedScrollView = (NestedScrollView) findViewById(R.id.nested_author);

        txtRelated = (TextView) findViewById(R.id.txt_related_article);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view_related_article);

        // Starts with the empty related list so the recycler view has an adapter before any
        // response arrives; updateView later binds a new adapter.
        articleAdapter = new RelatedAssetsAdapter(this, relatedModelList, Boolean.TRUE, true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The same divider decoration instance is added to both the related list and the author
        // list.
        DividerItemDecoration itemDecoration = new DividerItemDecoration(this, getResources().getColor(R.color.color_e7e7e7), 1.0F);
        recyclerView.addItemDecoration(itemDecoration);
        recyclerView.setAdapter(articleAdapter);

        footerAEM = (LinearLayout) findViewById(R.id.lyt_footer);
        footerAEM.setBackgroundColor(getResources().getColor(R.color.white));
        TextView footerText = (TextView) footerAEM.findViewById(R.id.set_pref_text_view);
        footerText.setTextColor(getResources().getColor(R.color.colorPrimary));
        Button setPref = (Button) footerAEM.findViewById(R.id.set_pref);

        lytSomethingWrong = (RelativeLayout) findViewById(R.id.lyt_something_went_wromg);
        btnRetry = (Button) findViewById(R.id.something_btn_retry);

        lytArticleDetail = (RelativeLayout) findViewById(R.id.lyt_articledetail);


        setPref.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPreferences();
            }
        });
        // The starting intent is kept so readExtras and buildArticleRequestJson can read its UNID
        // extra; onNewIntent replaces it.
        launchIntent = getIntent();

        likeCount = (TextView) findViewById(R.id.txt_like_count);
        viewCount = (TextView) findViewById(R.id.txt_view_count);

        LinearLayoutManager llm = new LinearLayoutManager(this);
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        mainLayout = (RelativeLayout) findViewById(R.id.root_view);
        // This preference file holds the user id (UID) and the PREFERENCE_SET, DISCLAIMER and
        // FRESH_INSTALLED flags that this screen reads.
        settings = getSharedPreferences("PREFS_NAME", Context.MODE_PRIVATE);
        llm.setAutoMeasureEnabled(true);
        authorRecyclerView = (RecyclerView) findViewById(R.id.recycler_view_new);
        authorRecyclerView.addItemDecoration(itemDecoration);
        // Both lists sit inside the NestedScrollView, so their own nested scrolling is turned off
        // and the outer view scrolls the whole page together.
        authorRecyclerView.setNestedScrollingEnabled(false);
        recyclerView.setNestedScrollingEnabled(false);

        authorModelList = new ArrayList<>();
        helperUtils = new HelperUtils(AEMAuthorArticlesDetailsActivity.this);

        authorAdapter = new ArticleAuthorsAdapter(this, authorModelList, true);
        authorRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        authorRecyclerView.setAdapter(authorAdapter);

        // JavaScript is turned on for the article HTML that the server supplies in the
        // description.
        webView.getSettings().setJavaScriptEnabled(true); // enable javascript
        // The activity receives the WebView's touches to detect taps on images; onTouch returns
        // false, so the WebView still scrolls and follows links.
        webView.setOnTouchListener(this);


        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                // onPageFinished can be reported before loading is complete, so the author and
                // related sections are revealed only when progress reads 100.
                if (webView.getProgress() == 100) {
                    updateRelated();
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Log.i(TAG, "page started");
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Log.i(TAG, "page error");
            }

            // Tells the user of the certificate problem; the load is not continued over it
            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                // The default text covers the not-yet-valid, host-mismatch, untrusted and invalid
                // cases; expired and date-invalid certificates get their own text and any other
                // code a generic one. Both dialog buttons cancel the handler.
                String message = "SSL_IDMISMATCH";
                switch (error.getPrimaryError()) {
                    case SslError.SSL_NOTYETVALID:
                    case SslError.SSL_IDMISMATCH:
                    case SslError.SSL_UNTRUSTED:
                    case SslError.SSL_INVALID:
                        break;
                    case SslError.SSL_EXPIRED:
                        message = "SSL_EXPIRED";
                        break;
                    case SslError.SSL_DATE_INVALID:
                        message = "SSL_DATE_INVALID";
                        break;
                    default:
                        message = "Default SSL Err";
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(AEMAuthorArticlesDetailsActivity.this);
                builder.setTitle("TCS Perspectives");
                builder.setMessage(message);
                builder.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handler.cancel();
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handler.cancel();
                    }
                });

                builder.show();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return shouldOverrideUrl(view, url);
            }
        });


    }

    /**
     * Routes links tapped in the article: http and https open in another app through ACTION_VIEW,
     * mailto builds an ACTION_SENDTO intent and tel an ACTION_DIAL intent, both passed to
     * HelperUtils.startIfHandled, and returning true keeps the WebView from loading them. Any
     * other scheme is loaded in the WebView itself and false is returned.
     */
    private boolean shouldOverrideUrl(WebView view, String url) {
        Log.e(TAG, url);
        Intent intent = null;
        if (url.startsWith("http://") || url.startsWith("https://")) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            view.getContext().startActivity(intent);
            return true;
        } else if (url.startsWith("mailto:")) {

            intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
            HelperUtils.startIfHandled(view.getContext(), intent);
            return true;
        } else if (url.startsWith("tel:")) {
            intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
            HelperUtils.startIfHandled(view.getContext(), intent);
            return true;
        } else {
            view.loadUrl(url);
            return false;
        }
    }

    /**
     * A method to set visibility for inflater
     * Author View divider and About The Author layout
     */
    private void updateRelated() {

        // Each section is revealed only when its list has items; an empty list leaves that
        // section's visibility unchanged here.
        if (!authorModelList.isEmpty() && authorModelList.size() > 0) {
            authorView.setVisibility(View.VISIBLE);
            txtAbout.setVisibility(View.VISIBLE);
            authorRecyclerView.setVisibility(View.VISIBLE);
        }

        if (!relatedModelList.isEmpty() && relatedModelList.size() > 0) {
            txtRelated.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.VISIBLE);
        }

        //footer layout for set Preference, shown only while no preference is set
        footerAEM.setVisibility(settings.getString("PREFERENCE_SET", "N").equalsIgnoreCase("N") ? View.VISIBLE : View.GONE);
    }

    /**
     * Inserts one reading-time row holding the seconds as a string, the article id and the session
     * start time; the Room row id is kept in lastSavedRowId and also returned.
     */
    private long saveArticleToDb(String totalSpendTime, String articleId, String articleTimeStamp) {
        ArticleAnalyticsEntity articleAnalyticsEntity = new ArticleAnalyticsEntity();
        articleAnalyticsEntity.setArticleId(articleId);
        articleAnalyticsEntity.setArticleTimeStamp(articleTimeStamp);
        articleAnalyticsEntity.setArticleVisitDuration(totalSpendTime);
        lastSavedRowId = database.articleAnalyticsDao().insert(articleAnalyticsEntity);
        return lastSavedRowId;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    protected void onCreate(Bundle savedInstanceState) {
        // On portrait-only builds the orientation is locked before the layout is set, and those
        // builds also skip the rotation state restored below.
        super.onCreate(savedInstanceState);
        boolean portrait = getResources().getBoolean(R.bool.portrait_only);
        if (portrait) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.activity_author_article);
        // The database comes from the provider's single instance, built on the application context
        // so it does not hold this activity.
        database = PerspectiveDatabaseProvider.getInstance(this.getApplicationContext()).getDatabase();
        new NetworkChangeReceiver();
        intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

        isCreated = true;

        // setupToolbar must run before any render, because updateView sets titles through
        // getSupportActionBar().
        setupToolbar();
        SessionState.getInstance().setLoaded(true);
        initializeView();
        // settings is assigned inside initializeView, so this check has to follow that call.
        if (settings.getString("PREFERENCE_SET", "N").equalsIgnoreCase("Y")) {
            footerAEM.setVisibility(View.GONE);
        }
        // Rotation state is restored only on builds that allow rotation, matching
        // onSaveInstanceState, which saves it only then.
        if (savedInstanceState != null && !portrait) {
            saveDataOnRotation = savedInstanceState.getString("saveDataOnRotation");
            isDeviceRotated = savedInstanceState.getBoolean("isDeviceRotated");
            savedScrollX = savedInstanceState.getInt("getX");
            savedScrollY = savedInstanceState.getInt("getY");
        }

        // A launch with a data URI is a deep link and goes through handleDeepLink; otherwise the
        // article is fetched when online, replayed from rotation state when offline after a
        // rotation, or read from the database cache.
        Uri data = getIntent().getData();
        if (data != null) {
            HelperUtils.recordAction(this, "DeepLinking");
            handleDeepLink(data);
            Log.d(TAG, "Deep linking Calling from onCreate");
        } else {
            if (helperUtils.isNetworkAvailable()) {
                fetchArticleDetails();
            } else {
                if (isDeviceRotated && saveDataOnRotation != null && !"".equalsIgnoreCase(saveDataOnRotation)) {
                    onArticleLoadSuccess(saveDataOnRotation);
                } else {
                    // load from db
                    getArticleFromDb();
                }
            }
        }
    }

    /**
     * Offline fallback: a launch flagged as coming from a notification goes to NoInternetActivity
     * and closes this screen; any other launch looks up the cached response for the intent's
     * article id. No id at all closes the screen with a service-failure snackbar, while an id with
     * no cached row leaves the screen without content.
     */
    private void getArticleFromDb() {
        Bundle extras = getIntent().getExtras();
        boolean cameFromNotification = false;
        if (extras != null) {
            cameFromNotification = extras.getBoolean("KEY_TRIGGER_FROM_NOTIFICATION");
        }
        if (!cameFromNotification) {
            String articleId = getAssetIdFromIntent();

            if (articleId != null && database != null) {
                //get article from db
                AemDetailsEntity aemDetailsEntity = database.aemDetailsDao().findByArticleId(articleId);
                if (aemDetailsEntity != null && aemDetailsEntity.getAemResponse() != null) {
                    articleResponse = aemDetailsEntity.getAemResponse();
                    onArticleLoadSuccess(aemDetailsEntity.getAemResponse());
                }
            } else {
                HelperUtils.showSnackbar(mainLayout, getResources().getString(R.string.ServiceFailure)
                        , getResources().getColor(R.color.snackbarBackGround), getResources().getColor(R.color.snackBartext));
                finish();
            }

        } else {
            Intent intent = new Intent(this, NoInternetActivity.class);
            intent.putExtra("KEY_TRIGGER_FROM_NOTIFICATION", true);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Installs the toolbar as the action bar with an up arrow, which onOptionsItemSelected treats
     * as back, and clears the default title until setActionBarTitle runs.
     */
    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        //initializing actionBar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("");//Title removing  by using this
    }


    /**
     * Only the icon is applied; the title argument is written to the log, not shown.
     */
    private void setMenuIcon(MenuItem bookmarkMenuItem, String title, int icon) {
        bookmarkMenuItem.setIcon(icon);
        if (title != null)
            Log.d(TAG, title);
    }

    /**
     * Initialize the contents of the Activity's standard options menu.  You
     * should place your menu items in to <var>menu</var>.
     *
     * <p>This is only called once, the first time the options menu is
     * displayed.  To update the menu every time it is displayed, see
     * {@link #onPrepareOptionsMenu}.
     *
     * <p>The default implementation populates the menu with standard system
     * menu items.  These are placed in the {@link Menu#CATEGORY_SYSTEM} group so that
     * they will be correctly ordered with application-defined menu items.
     * Deriving classes should always call through to the base implementation.
     *
     * <p>You can safely hold on to <var>menu</var> (and any items created
     * from it), making modifications to it as desired, until the next
     * time onCreateOptionsMenu() is called.
     *
     * <p>When you add items to the menu, you can implement the Activity's
     * {@link #onOptionsItemSelected} method to handle them there.
     *
     * @param menu The options menu in which you place your items.
     * @return You must return true for the menu to be displayed;
     * if you return false it will not be shown.
     * @see #onPrepareOptionsMenu
     * @see #onOptionsItemSelected
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // Items are addressed by position, so the menu resource must keep bookmark, share and
        // download in that order; the references are kept for the icon and enable updates made
        // elsewhere.
        menu.getItem(0).setTitle(R.string.title_bookmark_menu);
        menu.getItem(1).setTitle(R.string.title_share_menu);
        menu.getItem(2).setTitle(R.string.title_download_menu);

        bookmarkMenuItem = menu.getItem(0);
        shareMenuItem = menu.getItem(1);
        downloadMenuItem = menu.getItem(2);

        return true;
    }

    @Override
    protected void onDestroy() {
        // Reading time is saved once, when the screen is destroyed, for the id in filterValue; the
        // seconds are the total counted across each resume of this instance.
        if (filterValue != null) {
            lastSavedRowId = saveArticleToDb(String.valueOf(readingSeconds), filterValue, articleTimeStamp);
        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // for deep linking
        Uri data = intent.getData();
        // The new intent replaces launchIntent, so the next request reads its UNID extra.
        launchIntent = intent;

        // Back to the top, since a different article is about to be shown.
        nestedScrollView.scrollTo(0, 0);

        Log.d(TAG, "inside onNewIntent");
        String value = intent.getStringExtra("AUTHOR_ARTICLE_DETAIL");
        Log.d(TAG, value + "......inside onNewIntent");

        Bundle extra = intent.getExtras();
        if (extra != null) {
            // The assetId key is matched ignoring case, and its value is converted to a string
            // whatever its type, so an integer 123 becomes "123".
            Set<String> keys = extra.keySet();
            Iterator<String> iter = keys.iterator();
            while (iter.hasNext()) {
                String key = iter.next();
                if (key.equalsIgnoreCase("assetId")) {
                    newAssetId = extra.get(key).toString();

                }
            }
        }
        Log.d(TAG, value + ".........." + newAssetId);
        // Priority: an AUTHOR_ARTICLE_DETAIL extra, then a deep-link URI, then the assetId found
        // above; isDeviceRotated is cleared so the id is fetched instead of replaying the saved
        // rotation response.
        if (value != null) {
            isDeviceRotated = false;
            fetchArticleByAssetId(value);
        } else if (data != null) {
            Log.e(TAG, "Deep link called from onNewIntent");
            handleDeepLink(data);
        } else {
            isDeviceRotated = false;
            fetchArticleByAssetId(newAssetId);
        }

    }

    /**
     * Fetches an article by an explicit id, used for new intents and resolved share links. Unlike
     * fetchArticleDetails it does not store articleResponse or check success itself;
     * parseArticleJson does those checks and saves the response for rotation.
     */
    private void fetchArticleByAssetId(String value) {
        if (!this.isDeviceRotated) {
            try {
                String dataVal = buildArticleRequestJson(value);
                PrcpClient prcpClient = new PrcpClient(AEMAuthorArticlesDetailsActivity.this);
                prcpClient.sendRequest(dataVal, getResources().getString(R.string.sub_url_GET_ARTICLE_DETAIL), true, new PrcpClient.ResponseCallback() {
                    @Override
                    public void onSuccess(String response) {
                        lytLikeViewCount.setVisibility(View.VISIBLE);
                        if (!HelperUtils.isNullOrEmpty(response)) {
                            parseArticleResponse(response);
                        } else {
                            showNoResponseDialog();
                        }
                    }

                    @Override
                    public void onError(VolleyError error) {
                        handleAssetError(error, value);
                    }
                });
            } catch (JSONException e) {
                Log.e("Exception", "JSON exception occured");
            }
        } else {

            showArticleFromSavedResponse();

        }
    }

    /**
     * Rotation branch of fetchArticleByAssetId: re-renders the first card of the saved response
     * without checking its success flag and without setting isArticleLoaded.
     */
    private void showArticleFromSavedResponse() {
        if (saveDataOnRotation != null && !"".equalsIgnoreCase(saveDataOnRotation)) {
            try {
                JSONObject responseJson = new JSONObject(this.saveDataOnRotation);
                JSONObject search_result = responseJson.getJSONObject("search_result");
                JSONArray cards = search_result.getJSONArray("cards");
                JSONObject data = cards.getJSONObject(0);
                updateView(parseArticle(data));
            } catch (JSONException e) {
                Log.e(TAG, "JSONException = Exception in retrieving data");

            }
        }
    }

    private void parseArticleResponse(String response) {
        try {
            parseArticleJson(response);
        } catch (JSONException e) {
            Log.e("Exception", "JSON EXCEPTION OCCURRED");
        }
    }

    private void showNoResponseDialog() {
        if (!isErrorDialogShown) {
            showNullResponseDialog();
        }
    }

    /**
     * Same 403 token refresh as the detail request, retrying this id. Other failures show the
     * null-response dialog when online, or dismiss any progress dialog and show the offline
     * snackbar when not, and both are skipped while the dialog is already open.
     */
    private void handleAssetError(VolleyError error, String articleId) {
        if (error.networkResponse != null && error.networkResponse.statusCode == HttpURLConnection.HTTP_FORBIDDEN) {
            PrcpClient prcClientRetry = new PrcpClient(AEMAuthorArticlesDetailsActivity.this);
            prcClientRetry.fetchCsrfToken(new PrcpClient.ResponseCallback() {
                @Override
                public void onSuccess(String response) {
                    handleAssetRetryResponse(response, articleId);
                }

                @Override
                public void onError(VolleyError error) {
                    Log.e(TAG, "Error in fetching asset details");
                }
            });
        } else {
            if (!isErrorDialogShown) {
                if (helperUtils.isNetworkAvailable()) {
                    showNullResponseDialog();
                } else {
                    if (progressDialog != null && progressDialog.isShowing())
                        progressDialog.dismiss();
                    showNoInternet();
                }
            }
        }
    }

    /**
     * A non-empty token response repeats the fetch only when online; an empty one shows the
     * offline snackbar here, whereas the detail-request retry stays silent in that case.
     */
    private void handleAssetRetryResponse(String response, String articleId) {
        if (!HelperUtils.isNullOrEmpty(response)) {
            if (helperUtils.isNetworkAvailable()) {
                isDeviceRotated = false;
                fetchArticleByAssetId(articleId);
            }
        } else {
            showNoInternet();
        }
    }

    /**
     * Builds the detail request for an explicit id and records that id in filterValue for the
     * reading-time row. A numeric UNID on launchIntent becomes unId and is sent; a non-numeric one
     * is logged and left out, and unId keeps its earlier value.
     */
    private String buildArticleRequestJson(String value) throws JSONException {
        JSONObject requestJson = new JSONObject();
        filterValue = value;
        Log.d(TAG, "showArticleDetail..." + filterValue);
        requestJson.put("projectName", "perspectives");
        requestJson.put("filterValue", value);
        requestJson.put("uid", settings.getInt("UID", 0));
        if (launchIntent != null && launchIntent.getStringExtra("UNID") != null) {
            try {
                unId = Integer.parseInt(launchIntent.getStringExtra("UNID"));
                requestJson.put("unId", unId);
            } catch (NumberFormatException e) {
                Log.e("Exception", "Couldn't process data - Number format exception");
            }
        }

        boolean portraitOnly = getResources().getBoolean(R.bool.portrait_only);
        requestJson.put("isTab", portraitOnly ? "N" : "Y");
        return requestJson.toString();
    }

    /**
     * Returns the intent's article id, AUTHOR_ARTICLE_DETAIL first and assetId second, and resets
     * filterValue to it as a side effect; with no extras the initial value is returned and
     * filterValue is not touched.
     */
    private String getAssetIdFromIntent() {
        Bundle extras = getIntent().getExtras();
        String value = "";
        if (extras != null) {
            value = extras.getString("AUTHOR_ARTICLE_DETAIL");
            filterValue = value;

            if (value == null) {
                value = extras.getString("assetId");
                filterValue = value;
            }
        }
        return value;
    }

    /**
     * Validates and renders a detail response. A body without success and with exceptionCode "-11"
     * opens DownTimeActivity and finishes, but parsing continues after finish(), and a body
     * lacking search_result then throws to parseArticleResponse, which logs it. A success of
     * "false" shows the error panel yet still renders the first card if there is one.
     */
    private void parseArticleJson(String response) throws JSONException {
        JSONObject responseJson = new JSONObject(response);
        if (!responseJson.has("success")) {
            if (responseJson.has("exceptionCode") && responseJson.getString("exceptionCode").equalsIgnoreCase("-11")) {
                startActivity(new Intent(AEMAuthorArticlesDetailsActivity.this, DownTimeActivity.class));
                finish();
            }
        }
        if (responseJson.has("success")) {
            boolean failed = responseJson.getString("success").equalsIgnoreCase("false");
            if (failed) {
                lytSomethingWrong.setVisibility(View.VISIBLE);
            }
        }
        JSONObject search_result = responseJson.getJSONObject("search_result");
        JSONArray cards = search_result.getJSONArray("cards");
        JSONObject data = cards.getJSONObject(0);
        // Saved before rendering, so a rotation from here on replays this response.
        this.saveDataOnRotation = response;
        updateView(parseArticle(data));
        isArticleLoaded = true;
    }

    /**
     * Handles a deep link only once the policies have been accepted: DISCLAIMER must not be "N"
     * and FRESH_INSTALLED must not be "true". With neither preference stored, FRESH_INSTALLED
     * defaults to "true", so the user is sent to AcceptPoliciesActivity and finishAffinity closes
     * the activities of this task below it.
     */
    private void handleDeepLink(Uri data) {
        if (!settings.getString("DISCLAIMER", "").equalsIgnoreCase("N") && !settings.getString("FRESH_INSTALLED", "true").equalsIgnoreCase("true")) {
            String completeUrl = data.toString();
            Log.d(TAG, "Deep Link Url = " + completeUrl);

            // The app's custom scheme prefix and the overlay fragment that shareArticle appends
            // are both removed, leaving the share URL itself; a link of the form prefix + X +
            // #type=overlay-perspectives becomes X.
            if (completeUrl.startsWith("tcsperspectives://")) {
                completeUrl = completeUrl.replace("tcsperspectives://", "");
            }
            Log.d(TAG, "completeUrl Url = " + completeUrl);

            completeUrl = completeUrl.replace("#type=overlay-perspectives", "");
            Log.d(TAG, "sharedArticleUrl = " + completeUrl);
            String shareUrl = completeUrl;
            if (helperUtils.isNetworkAvailable()) {
                fetchArticleByShareUrl("shareurl", shareUrl);
            } else {
                Toast.makeText(this, getString(R.string.msg_no_internet_connection), Toast.LENGTH_LONG).show();
                onBackPressed();
            }
        } else {
            Intent intent = new Intent(getApplicationContext(), AcceptPoliciesActivity.class);
            startActivity(intent);
            finishAffinity();

        }
    }

    /**
     * Asks the search endpoint which asset a share URL points to; a reply goes to
     * handleShareUrlResponse and an error to handleShareUrlError, which resends after a token
     * refresh.
     */
    private void fetchArticleByShareUrl(String filterBy, String shareUrl) {
        try {
            Log.d(TAG, "inside getAssetIdFromShareUrl");
            JSONObject requestJson = new JSONObject();
            requestJson.put("uid", settings.getInt("UID", 0));
            requestJson.put("filterBy", filterBy);
            requestJson.put("filterValue", shareUrl);
            String dataVal = requestJson.toString();
            PrcpClient prcpClient = new PrcpClient(AEMAuthorArticlesDetailsActivity.this);
            prcpClient.sendRequest(dataVal, "/customsearch", false, new PrcpClient.ResponseCallback() {
                @Override
                public void onSuccess(String response) {
                    Log.d(TAG, "articleShareUrl response = " + response);
                    handleShareUrlResponse(response, shareUrl);
                }

                @Override
                public void onError(VolleyError error) {
                    handleShareUrlError(error, filterBy, shareUrl);
                }
            });
        } catch (JSONException e) {
            Log.e("Exception", "Exception in getting data");
        }
    }

    /**
     * Only a 403 is acted on: a token is fetched and handleShareUrlRetryResponse resends the
     * search with the same filter and URL.
     */
    private void handleShareUrlError(VolleyError error, String filterBy, String shareUrl) {
        if (error.networkResponse != null && error.networkResponse.statusCode == HttpURLConnection.HTTP_FORBIDDEN) {
            PrcpClient prcClientRetry = new PrcpClient(AEMAuthorArticlesDetailsActivity.this);
            prcClientRetry.fetchCsrfToken(new PrcpClient.ResponseCallback() {
                @Override
                public void onSuccess(String response) {
                    handleShareUrlRetryResponse(response, filterBy, shareUrl);
                }

                @Override
                public void onError(VolleyError error) {
                    Log.e(TAG, "Error in handling sharable url response");
                }
            });
        }
    }

    /**
     * A non-empty token response resends the search when online; an empty one opens the
     * null-response dialog unless it is already open.
     */
    private void handleShareUrlRetryResponse(String response, String filterBy, String shareUrl) {
        if (!HelperUtils.isNullOrEmpty(response)) {
            if (helperUtils.isNetworkAvailable()) {
                fetchArticleByShareUrl(filterBy, shareUrl);
            } else {
                showNoInternet();
            }
        } else {
            if (!isErrorDialogShown) {
                showNullResponseDialog();
            }

        }
    }

    private void handleShareUrlResponse(String response, String shareUrl) {
        if (!HelperUtils.isNullOrEmpty(response)) {
            handleSharedArticleResponse(response, shareUrl);
        } else {
            if (!isErrorDialogShown) {
                showNullResponseDialog();
            }

        }
    }

    /**
     * Maps the search result to the next step: a data field carries the asset id and goes to
     * showArticleFromData; a code of "404" opens the share URL in WebViewActivity and closes this
     * screen; a body with neither shows a failure toast and goes back. A code other than "404"
     * leads to no action, and the "-11" downtime check runs first without ending the method.
     */
    private void handleSharedArticleResponse(String response, String shareUrl) {
        try {
            JSONObject responseJson = new JSONObject(response);
            if (!responseJson.has("success")) {
                if (responseJson.has("exceptionCode") && responseJson.getString("exceptionCode").equalsIgnoreCase("-11")) {
                    startActivity(new Intent(AEMAuthorArticlesDetailsActivity.this, DownTimeActivity.class));
                    finish();
                }
            }
            if (responseJson.has("data")) {
                showArticleFromData(responseJson);
            } else if (responseJson.has("code")) {
                String code = responseJson.getString("code");
                if (code.equalsIgnoreCase("404")) {
                    //load web view
                    Intent intent = new Intent(AEMAuthorArticlesDetailsActivity.this, WebViewActivity.class);
                    intent.putExtra("weburl", shareUrl);
                    startActivity(intent);
                    finish();
                }
            } else {
                Toast.makeText(this, getString(R.string.ServiceFailure), Toast.LENGTH_LONG).show();
                onBackPressed();
            }
            Log.d(TAG, "Url AssetId = " + assetId);
        } catch (JSONException e) {
            Log.e("Exception", "Exception in handling sharable data");
        }
    }

    /**
     * The id is stored in filterValue before any check; a non-empty id is fetched when online,
     * otherwise a toast is shown and the screen is left through onBackPressed.
     */
    private void showArticleFromData(JSONObject responseJson) throws JSONException {
        String assetId = responseJson.getString("data");
        filterValue = assetId;
        if (assetId != null && assetId.length() > 0) {
            if (helperUtils.isNetworkAvailable()) {
                fetchArticleByAssetId(assetId);
            } else {
                Toast.makeText(this, getString(R.string.msg_no_internet_connection), Toast.LENGTH_LONG).show();
                onBackPressed();
            }
        } else {
            Toast.makeText(this, getString(R.string.ServiceFailure), Toast.LENGTH_LONG).show();
            onBackPressed();
        }
    }

    /**
     * Opens the preference screen when online; the InFocusFragment adapter flag is cleared and the
     * session marked logged in before the screen starts.
     */
    private void openPreferences() {
        if (helperUtils.isNetworkAvailable()) {
            Intent intent = new Intent(this, MyPreferencesActivity.class);
            intent.putExtra("SET_PREF", true);
            InFocusFragment.isAdapterReady = false;
            SessionState.setLoggedIn(true);
            startActivity(intent);

        } else {
            showNoInternet();
        }
    }


    /**
     * Toggles the bookmark according to isBookmarked; before an article has loaded, a tap only
     * reports a missing connection and otherwise does nothing.
     */
    private void onBookmarkClicked() {

        if (isArticleLoaded) {
            if (helperUtils.isNetworkAvailable()) {
                if (!isBookmarked) {
                    bookmarkArticle();
                } else {
                    unbookmarkArticle();
                }
            } else {
                showNoInternet();
            }
        } else {
            if (!helperUtils.isNetworkAvailable()) {
                showNoInternet();
            }
        }

    }

    /**
     * Bookmarks on the server first; the icon, snackbar, flag and cached response change only
     * after the server answers success.
     */
    private void bookmarkArticle() {
        sendAction("bookmark", new ResultCallback() {
            @Override
            public void onResult(boolean isSuccess) {
                if (isSuccess) {
                    setMenuIcon(bookmarkMenuItem, "", R.drawable.ic_bookmark_on_new_24_24);
                    HelperUtils.showSnackbar(mainLayout, getResources().getString(R.string.bookmarked)
                            , getResources().getColor(R.color.snackbarBackGround_success), getResources().getColor(R.color.snackBartext));
                    isBookmarked = true;
                    updateBookmarkInCache(isBookmarked);
                }
            }
        });
    }

    private void unbookmarkArticle() {
        sendAction("unbookmark", new ResultCallback() {
            @Override
            public void onResult(boolean isSuccess) {
                if (isSuccess) {
                    setMenuIcon(bookmarkMenuItem, "", R.drawable.ic_bookmark_new_24_24);
                    HelperUtils.showSnackbar(mainLayout, getResources().getString(R.string.un_bookmarked)
                            , getResources().getColor(R.color.snackbarBackGround), getResources().getColor(R.color.snackBartext));
                    isBookmarked = false;
                    updateBookmarkInCache(isBookmarked);
                }
            }
        });
    }

    /**
     * Keeps the database cache in step: sets isBookmarked to "Y" or "N" in the first card of
     * articleResponse and writes the whole string back under the intent's article id. Nothing
     * happens when articleResponse was never set, and the call also resets filterValue through
     * getAssetIdFromIntent.
     */
    private void updateBookmarkInCache(boolean isBookmarked) {
        String assetIdFromIntent = getAssetIdFromIntent();
        if (assetIdFromIntent != null && articleResponse != null) {
            try {
                JSONObject responseJson = new JSONObject(articleResponse);
                JSONObject search_result = responseJson.getJSONObject("search_result");
                JSONArray cards = search_result.getJSONArray("cards");
                JSONObject data = cards.getJSONObject(0);
                data.put("isBookmarked", isBookmarked ? "Y" : "N");
                articleResponse = responseJson.toString();
                database.aemDetailsDao().updateAemResponse(assetIdFromIntent, articleResponse);
            } catch (JSONException e) {
                Log.e("Exception", "Exception in updating bookmark");
            }
        }
    }

    /**
     * Starts the PDF download, named after the article title plus .pdf, when storage write
     * permission is held and returns true; on API 23 (M) and later without it, asks for the
     * permission with request code 1 and returns false, and onRequestPermissionsResult starts the
     * download once it is granted.
     */
    public boolean downloadPdf() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                Log.v(TAG, "Permission is granted");
                new PdfDownloadTask().execute(pdfUrl, pdfName + ".pdf");
                return true;
            } else {
                Log.v(TAG, "Permission is revoked");
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                return false;
            }
        } else { //permission is automatically granted on sdk<23 upon installation
            Log.v(TAG, "Permission is granted");
            new PdfDownloadTask().execute(pdfUrl, pdfName + ".pdf");
            return true;
        }
    }

    /**
     * Request code 1 matches downloadPdf. A grant starts the download; a denial for which the
     * system no longer offers a rationale points the user to the device settings; other denials
     * are silent.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    //resume tasks needing this permission
                    new PdfDownloadTask().execute(pdfUrl, pdfName + ".pdf");
                } else if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    String perMsg = "Please enable permissions for TCS Perspectives from your device settings to download articles.";
                    HelperUtils.showSnackbar(mainLayout, perMsg
                            , getResources().getColor(R.color.snackbarBackGround), getResources().getColor(R.color.snackBartext));
                }
                break;
        }
    }

    /**
     * Asks for confirmation before downloading, with the same loaded and online checks as
     * bookmarking.
     */
    private void onDownloadClicked(MenuItem item) {

        if (isArticleLoaded) {
            if (helperUtils.isNetworkAvailable()) {
                showDownloadConfirmDialog("Are you sure you want to download?");

                Log.i(TAG, "" + item.getItemId());
            } else {
                showNoInternet();
            }
        } else {
            if (!helperUtils.isNetworkAvailable()) {
                showNoInternet();
            }
        }
    }

    /**
     * Ok runs downloadPdf, which may still stop to ask for storage permission; Cancel only
     * dismisses the dialog.
     */
    private void showDownloadConfirmDialog(String msg) {
        AlertDialog.Builder alert = new AlertDialog.Builder(AEMAuthorArticlesDetailsActivity.this);
        alert.setTitle("TCS Perspectives");
        alert.setCancelable(true);
        alert.setMessage(msg);
        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                Log.d(TAG, dialog.toString() + String.valueOf(whichButton));

                downloadPdf();
            }
        });
        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        alert.show();
    }


    /**
     * Records the share with the server first and opens the system share sheet only after a
     * successful reply. The shared text is the title, a newline and the share URL with
     * #type=overlay-perspectives appended, the suffix handleDeepLink strips when the link comes
     * back into the app.
     */
    private void shareArticle() {
        if (isArticleLoaded) {
            if (helperUtils.isNetworkAvailable()) {
                sendAction("share", new ResultCallback() {
                    @Override
                    public void onResult(boolean isSuccess) {
                        if (isSuccess) {
                            Intent sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.putExtra(Intent.EXTRA_TEXT, shareTitle + "\n" + shareUrl + "#type=overlay-perspectives");
                            sendIntent.setType("text/plain");
                            startActivity(Intent.createChooser(sendIntent, "Share via"));
                        }
                    }
                });
            } else {
                showNoInternet();
            }
        } else {
            if (!helperUtils.isNetworkAvailable()) {
                showNoInternet();
            }
        }
    }

    /**
     * This hook is called whenever an item in your options menu is selected.
     * The default implementation simply returns false to have the normal
     * processing happen (calling the item's Runnable or sending a message to
     * its Handler as appropriate).  You can use this method for any items
     * for which you would like to do processing without those other
     * facilities.
     *
     * @param item The menu item that was selected.
     * @return boolean Return false to allow normal menu processing to
     * proceed, true to consume it here.
     * @see #onCreateOptionsMenu
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // automatically handle clicks on the Home/Up button, so long as
        // you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();


        // Handled items fall through to return true; unknown ids go to the framework's handling.
        switch (id) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.bookmark:
                Log.i(TAG, "" + item.getItemId());
                onBookmarkClicked();
                break;
            case R.id.share:
                shareArticle();

                break;
            case R.id.download:
                onDownloadClicked(item);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Stops counting while the screen is not in front; the receiver registered in onResume is
     * unregistered here, keeping the two calls paired.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (timer != null) {
            timer.cancel();
            timerPaused = true;
        }
        Log.e(TAG, "articleTimeStamp " + articleTimeStamp);
        Log.e(TAG, "TIME===onPause " + String.valueOf(readingSeconds));

        unregisterReceiver(networkChangeReceiver);
    }

    /**
     * Runs after each invalidateOptionsMenu, including the one in onResume: items are enabled
     * first and then dimmed again if the current article forbids share or download, and with no
     * article yet all three stay enabled.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem bookmarkItem = menu.findItem(R.id.bookmark);
        bookmarkItem.setEnabled(true);
        updateBookmarkMenuIcon();

        MenuItem shareItem = menu.findItem(R.id.share);
        shareItem.setEnabled(true);
        checkHideShare(currentArticle);

        MenuItem downloadItem = menu.findItem(R.id.download);
        downloadItem.setEnabled(true);
        checkHideDownload(currentArticle);

        return true;
    }

    private void updateBookmarkMenuIcon() {
        if (isBookmarked && bookmarkMenuItem != null) {
            setMenuIcon(bookmarkMenuItem, "", R.drawable.ic_bookmark_on_new_24_24);

        } else if (bookmarkMenuItem != null) {
            setMenuIcon(bookmarkMenuItem, "", R.drawable.ic_bookmark_new_24_24);
        }
    }

    /**
     * Starts or restarts the reading-time count, re-registers the connection receiver and
     * refreshes the menu.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.e(TAG, "onResume");


        //Timer creation on resume
        if (readingSeconds == 0) {
            // A zero count starts a new session: the start timestamp is taken and a timer adds one
            // each second; the initial delay argument is readingSeconds read as milliseconds,
            // which is 0 here.
            articleTimeStamp = HelperUtils.currentTimestamp();
            Log.e(TAG, "articleTimeStamp " + articleTimeStamp);
            timer = new Timer();
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    readingSeconds++;
                    Log.e(TAG, "TIME==First " + String.valueOf(readingSeconds));
                }
            };
            timer.scheduleAtFixedRate(timerTask, readingSeconds, 1000);

        }

        //Start when coming back on resume
        if (timerPaused == true) {
            // After a pause counting continues on a new timer from the current total; the first
            // tick waits readingSeconds milliseconds, so after 30 counted seconds it comes 30 ms
            // after resume, then every 1000 ms.
            Log.e(TAG, "articleTimeStamp " + articleTimeStamp);
            timer = new Timer();
            timerPaused = false;
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    readingSeconds++;
                    Log.e(TAG, "TIME==onResume " + String.valueOf(readingSeconds));
                }
            };
            timer.scheduleAtFixedRate(timerTask, readingSeconds, 1000);

        }

        // Only broadcasts with action broadCastName from senders holding
        // permission.ALLOW_BROADCAST reach the receiver.
        registerReceiver(networkChangeReceiver, new IntentFilter("broadCastName"), "permission.ALLOW_BROADCAST", null);
        if (!isCreated) {
            if (settings.getString("PREFERENCE_SET", "N").equalsIgnoreCase("Y")) {
                footerAEM.setVisibility(View.GONE);
            }
        }
        // Forces onPrepareOptionsMenu so the icons reflect the current state after returning from
        // another screen.
        invalidateOptionsMenu();


    }

    /**
     * When this screen is the only one in its task, for example when opened from a link,
     * InFocusActivity is started first so going back does not leave the app.
     */
    @Override
    public void onBackPressed() {
        Log.d("TIME===onBackPressed", String.valueOf(readingSeconds));
        if (isTaskRoot()) {
            startActivity(new Intent(AEMAuthorArticlesDetailsActivity.this, InFocusActivity.class));
        }
        finish();
    }

    /**
     * State is saved only on builds that allow rotation: the last response, a rotated flag set to
     * true, and the NestedScrollView's scroll offsets; the logged getX and getY are view
     * positions, not the saved offsets.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        boolean portraitOnly = getResources().getBoolean(R.bool.portrait_only);
        if (!portraitOnly) {
            outState.putString("saveDataOnRotation", saveDataOnRotation);
            outState.putBoolean("isDeviceRotated", true);
            Log.d(TAG, "getX = " + nestedScrollView.getX() + "getY = " + nestedScrollView.getY());
            outState.putInt("getX", nestedScrollView.getScrollX());
            outState.putInt("getY", nestedScrollView.getScrollY());
        }
    }

    /**
     * Runs when the activity handles a configuration change itself instead of being recreated; the
     * banner is resized to the new width.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Checks the orientation of the screen
        boolean portraitOnly = getResources().getBoolean(R.bool.portrait_only);
        if (!portraitOnly) {
            if (articleImage != null) {
                setBannerHeight(articleImage);
            }
        }
    }

    /**
     * Posts a user action (like, bookmark, unbookmark, share or download) for the rendered
     * article, identified by assetId and the stored UID. The callback receives true or false once
     * the reply is parsed; an empty reply opens the null-response dialog instead, and a 403
     * refreshes the token and resends through handleActionRetryResponse.
     */
    private void sendAction(final String eventName, final ResultCallback resultCallback) {
        try {
            JSONObject actionRequest = new JSONObject();
            actionRequest.put("uid", settings.getInt("UID", 0));
            actionRequest.put("asset_Id", assetId);
            actionRequest.put("action", eventName);
            String data = actionRequest.toString();
            PrcpClient prcpClient = new PrcpClient(AEMAuthorArticlesDetailsActivity.this);
            prcpClient.sendRequest(data, getResources().getString(R.string.sub_url_ACTION_PERFORM), true, new PrcpClient.ResponseCallback() {
                @Override
                public void onSuccess(String response) {
                    Log.d(TAG, "Response = " + response);

                    if (!HelperUtils.isNullOrEmpty(response)) {
                        handleActionResponse(response, resultCallback);
                    } else {
                        if (!isErrorDialogShown) {
                            showNullResponseDialog();
                        }
                    }
                }

                @Override
                public void onError(VolleyError error) {
                    handleActionError(error, eventName, resultCallback);
                }
            });
        } catch (JSONException e) {
            Log.e("Exception", "error in sending data");
        }
    }

    /**
     * Errors other than 403 open the null-response dialog unless it is already open; a failed
     * token fetch is only logged, and in both cases the callback is not called.
     */
    private void handleActionError(VolleyError error, String eventName, ResultCallback resultCallback) {

        if (error.networkResponse != null && error.networkResponse.statusCode == HttpURLConnection.HTTP_FORBIDDEN) {
            PrcpClient prcClientRetry = new PrcpClient(AEMAuthorArticlesDetailsActivity.this);
            prcClientRetry.fetchCsrfToken(new PrcpClient.ResponseCallback() {
                @Override
                public void onSuccess(String response) {
                    handleActionRetryResponse(response, eventName, resultCallback);
                }

                @Override
                public void onError(VolleyError error) {
                    Log.e(TAG, "exception in handling error response");
                }
            });
        } else {
            if (!isErrorDialogShown) {
                showNullResponseDialog();
            }

        }
    }

    private void handleActionRetryResponse(String response, String eventName, ResultCallback resultCallback) {
        if (!HelperUtils.isNullOrEmpty(response)) {
            if (helperUtils.isNetworkAvailable()) {

                sendAction(eventName, resultCallback);

            } else {
                showNoInternet();
            }
        }
    }

    /**
     * Reports the action result to the caller: a success of "true" in any case gives true and any
     * other value false. A reply without success throws JSONException after the downtime check, so
     * the callback is not called at all.
     */
    private void handleActionResponse(String response, ResultCallback resultCallback) {
        try {
            JSONObject responseJson = new JSONObject(response);
            if (!responseJson.has("success")) {
                if (responseJson.has("exceptionCode") && responseJson.getString("exceptionCode").equalsIgnoreCase("-11")) {
                    startActivity(new Intent(AEMAuthorArticlesDetailsActivity.this, DownTimeActivity.class));
                    finish();
                }
            }
            JSONObject json = new JSONObject(response);
            String result = json.getString("success");
            if (result.equalsIgnoreCase("true")) {
                resultCallback.onResult(true);
            } else {
                resultCallback.onResult(false);
            }
        } catch (JSONException e) {
            Log.e("Exception", "Error in handling response data");
        }
    }

    /**
     * Opens the downloaded PDF from the app's ThoughtLeadership folder in a viewer the user picks.
     * The path is checked first, so a title containing separators or .. cannot point outside the
     * folder. The URI comes from the FileProvider with the app's provider authority, and the read
     * grant lets the viewer open a file private to this app.
     */
    public void openPdf() {
        String path = getFilesDir() + "/ThoughtLeadership/";
        File mFile = new File(path + pdfName + ".pdf");
        if (!isInsideFolder(new File(path), mFile)) {
            Log.d(TAG, "failed to open pdf, the file is not inside the download directory.");
            return;
        }
        Uri pdfUri = androidx.core.content.FileProvider.getUriForFile(this, "com.tcs.perspectives.provider", mFile);
        if (mFile.exists()) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(pdfUri, "application/pdf");
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Intent newIntent = Intent.createChooser(intent, "Open File");
            startActivity(newIntent);
        } else {
            Log.d(TAG, "failed to open pdf, the file directory is not exists.");
        }
    }

    /**
     * Compares canonical paths, which resolve .. and symbolic links, and requires the folder path
     * plus a separator as the prefix, so a sibling such as ThoughtLeadershipOld is not inside. An
     * IOException counts as outside.
     */
    private static boolean isInsideFolder(File folder, File file) {
        try {
            return file.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Receives whether a server action succeeded.
     */
    public interface ResultCallback {
        /**
         * Called from the response handling of sendAction with true only for a success of "true";
         * it is not called on errors or unparsable replies.
         */
        void onResult(boolean isSuccess);
    }

    /**
     * Downloads the article PDF into the app's files directory and opens it.
     */
    private class PdfDownloadTask extends AsyncTask<String, String, String> {

        /**
         * Shown by onPreExecute on the main thread and hidden again in onPostExecute.
         */
        ProgressBar progressBar;
        /**
         * Stays "fail" unless the download completes without an exception.
         */
        private String result = "fail";

        @Override
        protected void onPreExecute() {
            progressBar = HelperUtils.showProgressBar(AEMAuthorArticlesDetailsActivity.this);

        }

        /**
         * Runs on a background thread: creates the folder and the target file, then downloads the
         * link into it. params[0] is the PDF link and params[1] the file name, and a name that
         * resolves outside the folder ends the task with "fail".
         */
        @Override
        protected String doInBackground(String... params) {
            String fileUrl = params[0];   //link
            String fileName = params[1];  //file name

            String path = getFilesDir() + "/ThoughtLeadership/";
            File file = new File(path);
            if (!file.exists()) {

                file.mkdirs();
            }

            File folder = file;
            path += fileName;
            file = new File(path);
            if (!isInsideFolder(folder, file)) {
                Log.e("Exception", "File can't be created");
                return result;
            }
            try {
                // createNewFile returns false when the file already exists; the download goes
                // ahead either way.
                boolean created = file.createNewFile();

                Log.d(TAG, "FILE CREATED: " + created);

            } catch (IOException e) {
                Log.e("Exception", "File can't be created");
            }
            // ret, value and strUrl only feed the log line below; the request itself is built from
            // fileUrl.
            String ret = fileUrl.substring(fileUrl.lastIndexOf("/") + 1);
            String value = fileUrl.substring(0, fileUrl.lastIndexOf("/") - 1);
            String strUrl = value + DownloadUtils.encodeUrl(ret);
            Log.d(TAG, strUrl);
            try {
                java.net.URL url = new URL(fileUrl);
                // The multi-argument URI constructor quotes characters not allowed in each
                // component, so a path ending in a b.pdf is requested as a%20b.pdf.
                URI uri = new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(), url.getPath(), url.getQuery(), url.getRef());
                DownloadUtils.downloadFile(uri, file);
                result = "pass";

            } catch (MalformedURLException e) {
                Log.e("Exception", "Exception in URL");
            } catch (URISyntaxException e) {
                Log.e("Exception", "Exception in URL");
            } catch (IOException e) {
                Log.e(TAG, "IO EXCEPTION");

            }
            return result;
        }

        /**
         * Back on the main thread: on success the download is reported to the server and the PDF
         * opened at once without waiting for that report; on failure only the progress bar is
         * hidden.
         */
        @Override
        protected void onPostExecute(String result) {
            progressBar.setVisibility(View.GONE);

            if (result.equalsIgnoreCase("pass")) {

                sendAction("download", new ResultCallback() {
                    @Override
                    public void onResult(boolean isSuccess) {
                        if (isSuccess) {

                            Log.d(TAG, String.valueOf(isSuccess));
                        }
                    }
                });
                openPdf();

            }
        }
    }


    /**
     * Detects a tap on the article: positions are converted to density-independent units, and a
     * release within 10/density units of the press counts as a tap. Because both sides are divided
     * by the density this is 10 physical pixels on any screen; at density 2 it is 5 units.
     * Returning false leaves the event to the WebView for scrolling and links.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        float myScale = getResources().getDisplayMetrics().density;
        float xValue = event.getX() / myScale;
        float yValue = event.getY() / myScale;
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Get x,y coordinates
            downXValue = xValue;
            downYValue = yValue;
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            float currentX = xValue;
            float currentY = yValue;
            double moveDistance = 10.0 / myScale;

            if (Math.abs(currentX - downXValue) < moveDistance && Math.abs(currentY - downYValue) < moveDistance) {
                handleImageTap(currentX, currentY);
            }
        }
        return false;
    }

    /**
     * Uses the WebView's hit test for the last touch; only an IMAGE_TYPE hit, whose extra is the
     * image URL, opens the zoom screen when online, and links or text are left to the WebView.
     */
    private void handleImageTap(float currentX, float currentY) {
        final WebView.HitTestResult result = webView.getHitTestResult();

        if (result != null) {

            String data = result.getExtra();

            if (data != null) {
                Log.d(TAG, data);

                if (result.getType() == WebView.HitTestResult.IMAGE_TYPE) {
                    final String url = result.getExtra();
                    Log.d(TAG, url);
                    if (helperUtils.isNetworkAvailable()) {
                        Intent intent = new Intent(AEMAuthorArticlesDetailsActivity.this, ZoomableActivity.class);
                        intent.putExtra("IMAGE_URL", url);
                        startActivity(intent);
                    } else {
                        showNoInternet();
                    }
                }
            }
        }
    }

}
