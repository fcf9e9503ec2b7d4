/*
 * Loads are answered through onAdLoaded, onAdfilled or onLoadError. A click, as ViewHandler
 * reports it, calls onAdClicked, onAdClickStart and onAdClickEnd in that order.
 */
package com.jalsaro.core.api;

import java.util.List;

//Implemented by the app to hear about loads and clicks
public interface AdListener {
    void onAdLoaded(List<Ad> ads);

    void onAdfilled();

    void onLoadError(AdError error);

    void onAdClicked(Ad ad);

    void onAdClickStart(Ad ad);

    void onAdClickEnd(Ad ad);
}
