package com.ba.keeplive.config;

import android.content.Context;
import android.content.Intent;

/**
 * Hears a tap on the keep-alive service's foreground notification.
 */
public interface ForegroundNotificationClickListener {
    /**
     * Called on the main thread, with the service as context and the tap's intent.
     */
    void foregroundNotificationClick(Context context, Intent intent);
}
