package io.dcloud.feature.uniapp.common;

import android.content.Context;

/**
 * Stand-in for the uni-app host's page instance (no registry serves it).
 */
public class PageInstance {
    private final Context context;

    public PageInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
