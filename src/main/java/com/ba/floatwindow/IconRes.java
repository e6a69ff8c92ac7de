/*
 * Turns an icon name into a resource id; a name matching neither type ends in
 * Resources.NotFoundException, so callers never get 0.
 */
package com.ba.floatwindow;

import android.content.Context;
import android.content.res.Resources;

/**
 * Finds the app's icons by name: a drawable, else a mipmap.
 */
public class IconRes {
    public static int getIconResId(Context context, String iconPath) {
        Resources resources = context.getResources();
        int id = resources.getIdentifier(iconPath, "drawable", context.getPackageName());
        // getIdentifier answers 0 for an unknown name, so the mipmap search follows.
        if (id == 0) {
            id = resources.getIdentifier(iconPath, "mipmap", context.getPackageName());
        }
        if (id == 0) {
            throw new Resources.NotFoundException("no icon named " + iconPath);
        }
        return id;
    }
}
