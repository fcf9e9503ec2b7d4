package com.jalsaro.nativeads.ads;

import com.jalsaro.core.api.Ad;
import com.jalsaro.core.api.AdError;

import java.util.List;

//Listen ad event like load, click
public interface AdEventListener {
    //load ads callback
    void onLoadSuccess(List<Ad> ads, boolean reportError);

    //load error callback
    void onLoadError(AdError error, boolean reportError);

    /**
     * Forwarded unchanged by NativeAdLoader to the app's AdListener, when one is set.
     */
    void onAdClicked(Ad ad);

    void onAdClickStart(Ad ad);

    void onAdClickEnd(Ad ad);
}
