/*
 * showMessage builds an intent for cls, wraps it in a PendingIntent keyed by id and posts a
 * notification with that same id. On Android O and newer it first registers the "push" channel,
 * whose name is the title of that call.
 */
package com.taltavel.luckbaby.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.taltavel.luckbaby.R;

/**
 * Shows a pushed message as a notification; tapping it opens the given screen.
 */
public class MessageUtils {

    private static final String CHANNEL_ID = "push";

    public static void showMessage(Context context, Class<?> cls, String title, String text, int id) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent intent = new Intent(context, cls);
        // NEW_TASK is needed because the context may not be an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // UPDATE_CURRENT makes an earlier PendingIntent with the same id take this intent's
        // extras; FLAG_IMMUTABLE is added where the platform knows it, and it is required on newer
        // Android.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        // id is both the request code and the notification id, so a repeated id replaces the shown
        // notification and a new id adds another.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, id, intent, flags);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, title,
                    NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        // With auto-cancel, tapping the notification opens cls and removes the notification.
        builder.setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);
        manager.notify(id, builder.build());
    }
}
