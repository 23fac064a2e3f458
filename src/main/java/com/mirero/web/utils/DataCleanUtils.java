/*
 * Sums the byte sizes of the app's cache folders by walking them recursively and turns the total
 * into a short text. It also empties the same folders while keeping the folders themselves. The
 * external folder counts only while storage is mounted, in both methods.
 */
package com.mirero.web.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Size and clearing of the app's cache folders: the internal one, and the external one while
 * storage is mounted.
 */
public class DataCleanUtils {

    /**
     * "0KB" when the folders hold nothing, else the size in KB, MB or GB with two decimals.
     */
    public static String getTotalCacheSize(Context context) {
        long size = getFolderSize(context.getCacheDir());
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            size += getFolderSize(context.getExternalCacheDir());
        }
        if (size == 0) {
            return "0KB";
        }
        String[] units = {"KB", "MB", "GB"};
        // Example: 1,572,864 bytes give 1536.0 KB, and one pass of the loop gives 1.5, so the text
        // is "1.50MB". The loop stops at GB, so larger totals stay in GB.
        double value = size / 1024.0;
        int unit = 0;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return new BigDecimal(value).setScale(2, RoundingMode.HALF_UP).toPlainString() + units[unit];
    }

    public static void clearAllCache(Context context) {
        deleteContents(context.getCacheDir());
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            deleteContents(context.getExternalCacheDir());
        }
    }

    /**
     * Depth-first: each child is emptied before it is deleted, because File.delete fails on a
     * folder that still has content. A failed delete is ignored.
     */
    private static void deleteContents(File dir) {
        File[] children = dir == null ? null : dir.listFiles();
        if (children == null) return;
        for (File child : children) {
            deleteContents(child);
            child.delete();
        }
    }

    /**
     * A plain file, for which listFiles is null, counts its own length. An empty folder counts 0.
     */
    private static long getFolderSize(File file) {
        File[] children = file == null ? null : file.listFiles();
        if (children == null) {
            return file == null ? 0 : file.length();
        }
        long size = 0;
        for (File child : children) {
            size += getFolderSize(child);
        }
        return size;
    }
}
