/*
 * One shared manager for any context; getSetting returns a new UnitSetting with the same fixed
 * values whatever the placement and ad type.
 */
package com.fhcore.common.setting;

import android.content.Context;

//Gives the settings of a placement and ad type
public final class UnitSettingManager {
    private static final UnitSettingManager INSTANCE = new UnitSettingManager();

    public static UnitSettingManager getInstance(Context context) {
        return INSTANCE;
    }

    public UnitSetting getSetting(String placementId, int adType) {
        return new UnitSetting();
    }
}
