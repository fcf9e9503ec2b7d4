/*
 * Reads and writes ints in a named private preferences file. putInt uses apply, so the value can
 * be read at once in this process while the disk write happens in the background.
 */
package com.fhcore.common.utils;

import android.content.Context;

public final class PrefsUtils {
    public static int getInt(Context context, String file, String key, int defaultValue) {
        return context.getSharedPreferences(file, Context.MODE_PRIVATE).getInt(key, defaultValue);
    }

    public static void putInt(Context context, String file, String key, int value) {
        context.getSharedPreferences(file, Context.MODE_PRIVATE).edit().putInt(key, value).apply();
    }
}
