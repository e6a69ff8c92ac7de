package com.ba.keeplive;

import android.content.Context;
import android.content.Intent;

import com.ba.keeplive.config.ForegroundNotification;
import com.ba.keeplive.config.KeepLiveService;

/**
 * Keeps the app alive through a foreground service under an ongoing notification.
 */
public final class KeepLive {
    /** ENERGY: the foreground service alone. */
    public enum RunMode {
        ENERGY
    }

    static ForegroundNotification foregroundNotification;
    static KeepLiveService keepLiveService;

    /**
     * Both objects go into static fields that the service reads on start, so they are set before
     * the intent; a later call replaces them for every later start.
     */
    public static void startWork(Context context, RunMode runMode, ForegroundNotification foregroundNotification,
                                 KeepLiveService keepLiveService) {
        KeepLive.foregroundNotification = foregroundNotification;
        KeepLive.keepLiveService = keepLiveService;
        // The service must call startForeground soon after this, and it does unless the
        // notification is null.
        context.startForegroundService(new Intent(context, ForegroundService.class));
    }
}
