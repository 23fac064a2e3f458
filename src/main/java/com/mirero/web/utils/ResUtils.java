/*
 * Resolves resources by name instead of by generated R constants, looking each name up in the
 * calling context's package under one resource type: color, drawable, id, layout or style.
 * getIdentifier returns 0 when no resource matches, so callers get 0 instead of an exception.
 */
package com.mirero.web.utils;

import android.content.Context;

public class ResUtils {
    public static int getColorId(Context context, String name) {
        return context.getResources().getIdentifier(name, "color", context.getPackageName());
    }

    public static int getDrawableId(Context context, String name) {
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    public static int getViewId(Context context, String name) {
        return context.getResources().getIdentifier(name, "id", context.getPackageName());
    }

    public static int getLayoutId(Context context, String name) {
        return context.getResources().getIdentifier(name, "layout", context.getPackageName());
    }

    public static int getStyleId(Context context, String name) {
        return context.getResources().getIdentifier(name, "style", context.getPackageName());
    }
}
