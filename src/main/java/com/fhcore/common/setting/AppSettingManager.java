/*
 * getInstance returns one shared manager for any context, and getSetting returns a new AppSetting
 * with its defaults for any app id.
 */
package com.fhcore.common.setting;

import android.content.Context;

//Gives the settings of an app
public final class AppSettingManager {
    private static final AppSettingManager INSTANCE = new AppSettingManager();

    public static AppSettingManager getInstance(Context context) {
        return INSTANCE;
    }

    public AppSetting getSetting(String appId) {
        return new AppSetting();
    }
}
