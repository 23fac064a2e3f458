/*
 * Reads and writes int values in the private "chaiq_cache" preferences file. The file is opened
 * lazily on first use and kept in a static field that both methods share.
 */
package com.mirero.web.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class CacheUtils {
    private static SharedPreferences preferences;

    public static int getInt(Context context, String key, int defValue) {
        if (preferences == null) {
            preferences = context.getSharedPreferences("chaiq_cache", Context.MODE_PRIVATE);
        }
        return preferences.getInt(key, defValue);
    }

    public static void putInt(Context context, String key, int value) {
        if (preferences == null) {
            preferences = context.getSharedPreferences("chaiq_cache", Context.MODE_PRIVATE);
        }
        // apply() saves asynchronously and reports no result.
        preferences.edit().putInt(key, value).apply();
    }
}
