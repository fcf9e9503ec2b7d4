package com.jalsaro.nativeads.api;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.fhcore.common.state.SdkState;
import com.jalsaro.core.api.Ad;
import com.jalsaro.core.api.AdListener;
import com.jalsaro.core.tracking.AdTracker;
import com.jalsaro.nativeads.ads.NativeAdLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Public interface to be used by integrating partners.
 */
public class NativeAds {

    public static final int CATEGORY_APP = 2;
    public static final int CATEGORY_GAME = 1;

    private NativeAdLoader loader;
    private String slotId;

    /**
     * Constructs an Object for managing ads.
     *
     * @param context
     * @param slotId placement Id for the ads
     * @param category category to be used for ranking the ads
     */
    public NativeAds(Context context, final String slotId, int category) {
        loader = new NativeAdLoader(context, slotId, category);
        this.slotId = slotId;
    }

    /**
     * Sets the category of ads to be used for fetching and ranking the ads.
     *
     * @param category could be one of APP or GAME categories
     */
    public void setAdCat(int category) {
        loader.setSortType(category);
    }

    /**
     * Sets the AdListener on the loader and registers it for this slot.
     *
     * @param listener
     */
    public void setListener(final AdListener listener) {
        loader.setAdListener(listener);
        // The loader and the tracker entry for this slot are both given the same listener.
        AdTracker.getInstance().setListener(slotId, listener);
    }

    /**
     * Sets if install callbacks should be sent for this slot.
     *
     * @param isEnabled whether install callbacks are enabled
     */
    public void setInstallCallBack(boolean isEnabled) {
        AdTracker.getInstance().setInstallCallBack(slotId, isEnabled);
    }

    /**
     * Used for filling the cache for fetching ads.
     */
    public void fill() {
        loader.fillCache();
    }

    /**
     * Main method which is used for loading ads.
     */
    public void loadAd() {
        loader.loadAds();
    }

    /**
     * Used to register the view for ads. For native type 0 the direct
     * children of a ViewGroup are registered as sub views.
     *
     * @param ad needs to be registered
     * @param view Main view
     */
    public void registerView(Ad ad, View view) {
        // Any exception from the checks or the loader is swallowed, so a failed registration gives
        // the caller no signal.
        try {
        	// Returns without registering while the SDK is not ready, so callers must register
        	// again later.
        	if(!SdkState.isReady())
        		return;
            // Only native type 0 is registered here; any other type is silently ignored.
            if (ad.getNativeType() == 0) {
                if (view != null && view instanceof ViewGroup) {
                    final List<View> viewList = new ArrayList<View>();
                    // Only direct children are collected, not nested descendants. A group with
                    // three children passes a list of three views.
                    for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                        viewList.add(((ViewGroup) view).getChildAt(i));
                    }
                    loader.registerView(ad, view, viewList);
                    return;
                }
                // A null view or a plain View is registered with a null sub view list.
                loader.registerView(ad, view, null);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Used to register the view for ad.
     *
     * @param ad which needs to be registered
     * @param view where the ad is to be shown
     * @param list list of sub views
     */
    public void registerView(Ad ad, View view, List<View> list) {
        // Unlike the two-argument overload, this skips the SDK readiness check and lets exceptions
        // propagate.
        loader.registerView(ad, view, list);
    }

    /**
     * used for un-registering the views.
     */
    public void unRegisterView() {
        loader.unregisterViews();
    }

    /**
     * Releases the ad loader.
     */
    public void release() {
        loader.destroy();
    }
}
