/*
 * Stores the level the app sets in the SDK's preferences and allows ads when that level is at
 * least 1. Every getInstance returns a new object over the same stored value.
 */
package com.fhcore.common.sdk;

import android.content.Context;

import com.fhcore.common.utils.PrefsUtils;

//The user's upload-data level, given by the app and kept in preferences
public final class UploadLevelManager {
    private static final String KEY_LEVEL = "upload_level";
    //Lowest level at which ads are allowed; also the level when none is set
    private static final int MIN_LEVEL = 1;

    private final Context context;

    private UploadLevelManager(Context context) {
        this.context = context;
    }

    public static UploadLevelManager getInstance(Context context) {
        return new UploadLevelManager(context);
    }

    public void setLevel(int level) {
        PrefsUtils.putInt(context, Constants.PREFS_NAME, KEY_LEVEL, level);
    }

    public boolean isAllowed() {
        // No stored level counts as 1, so ads are allowed until the app sets 0 or less.
        return PrefsUtils.getInt(context, Constants.PREFS_NAME, KEY_LEVEL, MIN_LEVEL) >= MIN_LEVEL;
    }
}
