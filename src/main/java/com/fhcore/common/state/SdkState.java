/*
 * Reports the SDK as ready as soon as SdkManager.init has published a manager.
 */
package com.fhcore.common.state;

import com.fhcore.common.sdk.SdkManager;

//State of the SDK as seen by the ad modules
public final class SdkState {
    public static boolean isReady() {
        return SdkManager.isInitialized();
    }
}
