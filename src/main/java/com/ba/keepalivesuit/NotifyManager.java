/*
 * Posts an ongoing notification under a channel created on each call, and cancels one by its id; a
 * later post with the same id replaces the earlier notification.
 */
package com.ba.keepalivesuit;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

/**
 * Posts and cancels the module's ongoing notification.
 */
public class NotifyManager {
    public static void showNotifyOngoing(Context context, String channelId, String channelName, int id,
                                         String ticker, String title, String content) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // Android keeps one channel per id, so creating it on every post only updates the existing
        // channel's name.
        manager.createNotificationChannel(
                new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT));
        manager.notify(id, new Notification.Builder(context, channelId)
                .setSmallIcon(R.mipmap.ba_keepalive_icon)
                .setTicker(ticker)
                .setContentTitle(title)
                .setContentText(content)
                .setOngoing(true)
                .build());
    }

    public static void cancelNotifyOngoing(Context context, String channelId, String channelName, int id) {
        // Cancels by id alone, with no tag, so it matches notifications posted through notify(id,
        // ...).
        context.getSystemService(NotificationManager.class).cancel(id);
    }
}
