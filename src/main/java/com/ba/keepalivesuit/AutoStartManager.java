package com.ba.keepalivesuit;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

/**
 * Opens the phone maker's auto-start settings, or the app's details screen where there are none.
 */
public class AutoStartManager {
    /** Maker, then the package and activity of its auto-start management screen. */
    private static final String[][] AUTO_START_SCREENS = {
            {"xiaomi", "com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"},
            {"huawei", "com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"},
            {"vivo", "com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"},
    };

    public static void openAutoStart(Context context) {
        for (String[] screen : AUTO_START_SCREENS) {
            // Compared ignoring case, so a capitalised Build.MANUFACTURER still matches its
            // lower-case row.
            if (screen[0].equalsIgnoreCase(Build.MANUFACTURER)) {
                try {
                    // NEW_TASK is needed because the context need not be an activity; a missing
                    // activity falls through to the next row.
                    context.startActivity(new Intent().setComponent(new ComponentName(screen[1], screen[2]))
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    return;
                } catch (ActivityNotFoundException e) {
                    // Not on this device: the app's details follow.
                }
            }
        }
        // Reached when no row names this maker or its screen is not installed; the details screen
        // belongs to this app's own package.
        context.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + context.getPackageName())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
