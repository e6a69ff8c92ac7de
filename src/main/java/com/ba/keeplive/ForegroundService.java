/*
 * Keeps the app in the foreground: each start command either passes a notification tap to the
 * configured listener or posts the foreground notification and reports onWorking. Its settings and
 * callbacks come from KeepLive's static fields, which KeepLive.startWork fills before starting the
 * service. The notification's content intent starts this same service with the click action, so
 * taps come back through onStartCommand.
 */
package com.ba.keeplive;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.ba.keeplive.config.ForegroundNotification;

/**
 * The keep-alive service, in the foreground under KeepLive's notification, which taps back here.
 */
public class ForegroundService extends Service {
    private static final String ACTION_CLICK = "com.ba.keeplive.NOTIFICATION_CLICK";
    private static final String CHANNEL_ID = "keep_live";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        ForegroundNotification notification = KeepLive.foregroundNotification;
        if (notification == null) {
            // Restarted after the process died: nothing says what to show.
            stopSelf();
            return START_NOT_STICKY;
        }
        // A tap arrives as an ordinary start command with this action; the foreground notification
        // is already up, so it is not rebuilt.
        if (intent != null && ACTION_CLICK.equals(intent.getAction())) {
            notification.clickListener.foregroundNotificationClick(this, intent);
            return START_STICKY;
        }
        getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel(CHANNEL_ID, CHANNEL_ID, NotificationManager.IMPORTANCE_LOW));
        // The fixed id makes each repeated start replace the same foreground notification rather
        // than add another.
        startForeground(13691, new Notification.Builder(this, CHANNEL_ID)
                .setContentTitle(notification.title)
                .setContentText(notification.description)
                .setSmallIcon(notification.iconRes)
                .setOngoing(true)
                .setContentIntent(PendingIntent.getService(this, 0, new Intent(this, ForegroundService.class)
                        .setAction(ACTION_CLICK), PendingIntent.FLAG_IMMUTABLE))
                .build());
        KeepLive.keepLiveService.onWorking();
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Null after a restart in a new process, where onStartCommand stopped the service before
        // anything was set.
        if (KeepLive.keepLiveService != null) {
            KeepLive.keepLiveService.onStop();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
