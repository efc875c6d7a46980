/*
 * Turns Firebase data messages into notifications. onMessageReceived parses the data map and
 * routes on nType. "publish" goes to handlePublishMessage, which updates the cached badge count
 * and then shows either a list notification or a single-item one, built by handleArticleOrVideo
 * and showNotification. "upgrade" builds a store intent, and any other type opens InFocusActivity.
 * The unId field is shared by all handlers and keeps its value between messages.
 */
package com.tcs.perspectives.service;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.tcs.perspectives.activity.AEMAuthorArticlesDetailsActivity;
import com.tcs.perspectives.activity.InFocusActivity;
import com.tcs.perspectives.activity.InfographicsActivity;
import com.tcs.perspectives.activity.NotificationActivity;
import com.tcs.perspectives.activity.YouTubeActivity;
import com.tcs.perspectives.helper.LocalCache;
import com.tcs.perspectives.helper.NotificationHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = MyFirebaseMessagingService.class.getSimpleName();
    /**
     * Set only when a message carries unID and never cleared, so a message without unID reuses the
     * value from an earlier message.
     */
    String unId;


    private String getClickAction(JSONObject jsonObj) throws JSONException {
        // Returns null when the key is missing, and showNotification then shows nothing.
        return jsonObj.has("click_action") ?  jsonObj.getString("click_action") : null;
    }

    private Intent buildInFocusIntent(JSONObject jsonObj) throws JSONException {
        if (jsonObj.has("unID")) {
            unId = jsonObj.getString("unID");

        }
        Intent intent = new Intent(getApplicationContext(), InFocusActivity.class);
        if (unId != null) {
            intent.putExtra("UNID", unId);
        }
        return intent;
    }

    private Intent buildUpgradeIntent(JSONObject jsonObj) throws JSONException {
        if (jsonObj.has("unID")) {
            unId = jsonObj.getString("unID");
        }
        Log.i(TAG, "Inside Upgrade" + unId);
        final String appPackageName = getApplicationContext().getPackageName();
        Intent intent;
        try {
            // The market URI opens the store listing for this app's own package name.
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
        } catch (ActivityNotFoundException anfe) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName));
        }
        if (unId != null) {
            intent.putExtra("UNID", unId);
        }
        return intent;
    }

    private void showNotification(String title, String body, Intent intent, String clickAction, String category, String banner) {
        if (clickAction == null) {
            return;
        }
        // The notification intent uses the click_action string as its action rather than the
        // explicit activity intent; only the extras below are copied across.
        Intent resultIntent = new Intent(clickAction);
        // category is never null here, because handleArticleOrVideo returns early on null; only
        // article, blog, video or infographics arrive, so the last branch covers video.
        if (category.equalsIgnoreCase("article") || category.equalsIgnoreCase("blog")) {
            resultIntent.putExtra("AUTHOR_ARTICLE_DETAIL", intent.getStringExtra("AUTHOR_ARTICLE_DETAIL"));
        } else if (category.equalsIgnoreCase("infographics")) {
            resultIntent.putExtra("ASSET_ID", intent.getStringExtra("ASSET_ID"));
            resultIntent.putExtra("INFOGRAPHICS", intent.getStringExtra("INFOGRAPHICS"));
        } else {
            resultIntent.putExtra("ASSET_ID", intent.getStringExtra("ASSET_ID"));
            resultIntent.putExtra("YOUTUBELINK", intent.getStringExtra("YOUTUBELINK"));
        }
        resultIntent.putExtra("UNID", intent.getStringExtra("UNID"));

        int code = 0;
        String source;
        if (category.equalsIgnoreCase("article") || category.equalsIgnoreCase("blog")) {
            source = intent.getStringExtra("AUTHOR_ARTICLE_DETAIL");
        } else if (category.equalsIgnoreCase("infographics")) {
            source =  intent.getStringExtra("ASSET_ID");
        } else {
            //Video
            source =  intent.getStringExtra("ASSET_ID");
        }
        // The numeric id becomes the notification code; "1234" gives 1234, while a non-numeric or
        // missing id throws NumberFormatException and leaves the code at 0.
        try {
            code = Integer.parseInt(source);
        } catch (NumberFormatException e) {
            Log.e(TAG, "Number Format Exception");
        }
        // Lets the opened screen tell that it was launched from a notification.
        resultIntent.putExtra("KEY_TRIGGER_FROM_NOTIFICATION", true);
        NotificationHelper.showNotificationWithImage(getBaseContext(), title, body, banner, resultIntent, code);
    }

    private void handleArticleOrVideo(JSONObject jsonObj, String title, String body, String articleId, String category) throws JSONException {
        Intent intent = null;
        String link;
        // banner is optional and stays null when absent.
        String banner = jsonObj.has("banner") ?  jsonObj.getString("banner") : null;
        if (category == null) {
            return;
        }
        if (category.equalsIgnoreCase("article") || category.equalsIgnoreCase("blog")) {
            Log.i(TAG, "Inside Article 0r Blog.");
            intent = new Intent(getApplicationContext(), AEMAuthorArticlesDetailsActivity.class);
            intent.putExtra("AUTHOR_ARTICLE_DETAIL", articleId);
            if (unId != null) {
                intent.putExtra("UNID", unId);
            }
        } else if (category.equalsIgnoreCase("video")) {
            // getString throws JSONException when link is missing; onMessageReceived catches it,
            // so no notification is shown.
            link = jsonObj.getString("link");
            intent = new Intent(getApplicationContext(), YouTubeActivity.class);
            intent.putExtra("YOUTUBELINK", link);
            if (unId != null) {
                intent.putExtra("UNID", unId);
            }
            intent.putExtra("ASSET_ID", articleId);
        } else if (category.equalsIgnoreCase("infographics")) {
            link = jsonObj.getString("link");
            intent = new Intent(getApplicationContext(), InfographicsActivity.class);
            intent.putExtra("ASSET_ID", articleId);
            intent.putExtra("INFOGRAPHICS", link);
            Log.i(TAG, "Inside infoGraphics " + articleId + ", " + link);
            if (unId != null) {
                intent.putExtra("UNID", unId);
            }
        } else {
            // Unknown categories show no notification.
            return;
        }
        String clickAction = getClickAction(jsonObj);
        showNotification(title, body, intent, clickAction, category, banner);
    }

    private void handlePublishMessage(JSONObject jsonObj, String title, String body, String articleId, String category) throws JSONException {
        // Values from the message replace the incoming articleId and category; onMessageReceived
        // passes null for both.
        if (jsonObj.has("assetId")) {
            articleId = jsonObj.getString("assetId");
        }
        if (jsonObj.has("category")) {
            category = jsonObj.getString("category");
        }
        //getting notification count
        String nCount = jsonObj.getString("nCount");
        if (nCount != null) {
            LocalCache.setNotificationCount(Integer.valueOf(nCount));
        }
        // quantity is required in the same way; without it, no broadcast and no notification
        // happen.
        String quantity = jsonObj.getString("quantity");
        if (jsonObj.has("unID")) {
            unId = jsonObj.getString("unID");
        }
        // Sent before any notification so that badge listeners can read the count that was just
        // cached.
        Intent intentUpdateCounter = new Intent("INTENT_FILTER");
        sendBroadcast(intentUpdateCounter);
        Log.i(TAG, "Call broadcast for updating notification badge.");
        // "multiple", in any letter case, gives one notification that opens the
        // NotificationActivity list; any other value is handled as a single item.
        if (quantity.equalsIgnoreCase("multiple")) {
            Intent intent = new Intent(getApplicationContext(), NotificationActivity.class);
            if (unId != null) {
                intent.putExtra("UNID", unId);
            }
            intent.putExtra("NOTI_QUANTITY", quantity);
            NotificationHelper.showNotification(this, title, body, intent);
        } else {
            handleArticleOrVideo(jsonObj, title, body, articleId, category);

        }

    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        String title, body;
        Log.i(TAG, "inside onMessageReceived");
        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            try {
                // Builds the JSON from the data map, so every value is read back as a string.
                JSONObject jsonObj = new JSONObject(remoteMessage.getData());
                String nType = null;
                if (jsonObj.has("nType")) {
                    nType = jsonObj.getString("nType");
                }
                title = jsonObj.has("title") ? jsonObj.getString("title") : null;
                body = jsonObj.has("body") ?  jsonObj.getString("body") : null;
                // The nType match ignores letter case, so "Publish" and "PUBLISH" both go to the
                // publish path.
                if (nType != null && nType.equalsIgnoreCase("publish")) {
                    handlePublishMessage(jsonObj, title, body, null, null);
                } else {
                    Intent intent;
                    if (nType != null && nType.equalsIgnoreCase("upgrade")) {
                        intent = buildUpgradeIntent(jsonObj);
                    } else {
                        intent = buildInFocusIntent(jsonObj);
                    }
                    NotificationHelper.showNotification(this, title, body, intent);
                }
            } catch (JSONException e) {
                // Any JSON error drops the message without showing a notification.
                Log.e(TAG, "JSON Exception or IO Exception");
            }

        }
    }
}
