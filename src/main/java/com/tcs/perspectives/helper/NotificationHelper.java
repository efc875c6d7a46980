/*
 * Posts notifications on the "perspectives" channel; showNotification is the case with no banner
 * and id 0. Each call makes sure the channel exists on Android 8 and later, wraps the intent in a
 * PendingIntent, optionally adds a downloaded banner picture, and then posts under the given id.
 */
package com.tcs.perspectives.helper;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.tcs.perspectives.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Shows the push messages as system notifications that open the given intent when tapped.
 */
public class NotificationHelper {

    private static final String TAG = "NotificationHelper";
    private static final String CHANNEL_ID = "perspectives";

    public static void showNotification(Context context, String title, String body, Intent intent) {
        // Every plain notification uses id 0, so each one replaces the previous plain
        // notification.
        showNotificationWithImage(context, title, body, null, intent, 0);
    }

    /**
     * With a banner URL the notification expands to the picture. The picture is loaded on the
     * calling thread (the messaging service's worker); if it can't be loaded, the plain
     * notification is shown.
     */
    public static void showNotificationWithImage(Context context, String title, String body, String bannerUrl, Intent intent, int id) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel with an id that already exists adds no second channel, so this is
            // repeated on every call.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
            context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
        // The id is also the request code, so notifications with different ids keep separate
        // intents, while a reused id replaces the earlier intent's extras through
        // FLAG_UPDATE_CURRENT.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Auto-cancel removes the notification once it is tapped.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_notify_more)
                .setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);
        if (bannerUrl != null) {
            try (InputStream in = new URL(bannerUrl).openStream()) {
                Bitmap banner = BitmapFactory.decodeStream(in);
                // decodeStream gives null for data that is not an image; the notification then
                // keeps the plain style.
                if (banner != null) {
                    builder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(banner));
                }
            } catch (IOException e) {
                // A malformed URL is also an IOException, so it too falls back to the plain
                // notification.
                Log.e(TAG, "Banner not loaded");
            }
        }
        // Posting under an id that is already showing replaces that notification.
        NotificationManagerCompat.from(context).notify(id, builder.build());
    }
}
