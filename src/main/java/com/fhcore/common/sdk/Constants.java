/*
 * Shared name of the SDK's SharedPreferences file, used by SdkManager and UploadLevelManager.
 */
package com.fhcore.common.sdk;

public final class Constants {
    //SharedPreferences file of the SDK
    public static final String PREFS_NAME = "fhcore_sdk";
}
