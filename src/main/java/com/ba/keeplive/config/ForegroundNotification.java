package com.ba.keeplive.config;

/**
 * What the keep-alive service's foreground notification shows, and who hears a tap on it.
 */
public class ForegroundNotification {
    public final String title;
    public final String description;
    public final int iconRes;
    public final ForegroundNotificationClickListener clickListener;

    /**
     * clickListener is called on each tap with no null check, so a null one fails only at the
     * first tap.
     */
    public ForegroundNotification(String title, String description, int iconRes,
                                  ForegroundNotificationClickListener clickListener) {
        this.title = title;
        this.description = description;
        this.iconRes = iconRes;
        this.clickListener = clickListener;
    }
}
