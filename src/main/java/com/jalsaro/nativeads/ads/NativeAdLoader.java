/*
 * Public entry point for native ads of one placement, combining an AdCache, a CampaignLoader and a
 * lazily created ViewHandler, and forwarding results to the app's AdListener. fillCache tops up
 * the stored ads for later use (reportError true), while loadAds hands ads to the caller
 * (reportError false). After the SDK-initialized and upload-level checks, both take what the cache
 * holds, answer at once if that covers pageSize, and otherwise ask CampaignLoader for the
 * shortfall. Loader results come back through eventListener into handleResult, which uses the flag
 * to pick the fill or load branch, merges new and cached ads, notifies the listener and then saves
 * or removes them in the cache. The filling and loading flags let a new fill or load start only
 * while the previous one is not pending.
 */
package com.jalsaro.nativeads.ads;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.fhcore.common.sdk.SdkManager;
import com.fhcore.common.sdk.UploadLevelManager;
import com.fhcore.common.utils.LogUtils;
import com.jalsaro.core.api.Ad;
import com.jalsaro.core.api.AdError;
import com.jalsaro.core.api.AdListener;

import java.util.ArrayList;
import java.util.List;

//Native ads loader
public class NativeAdLoader {
    private static final String TAG = NativeAdLoader.class.getSimpleName();

    private Context context;

    private String placementId;
    private CampaignLoader campaignLoader;
    private AdCache cache;
    private AdListener listener;
    private ViewHandler viewHandler;

    /**
     * Set when a fill or load starts and cleared by handleResult or when starting throws; while
     * set, further calls return without any callback.
     */
    private volatile boolean filling = false;
    private volatile boolean loading = false;

    private int pageSize;

    /**
     * Cached ads taken at fill start; fill results are appended and the whole list is saved back
     * to the cache.
     */
    private List<Ad> filledAds = new ArrayList<>();
    /**
     * Cached ads taken at load start plus the loaded results; they are delivered together and then
     * removed from the cache.
     */
    private List<Ad> loadedAds = new ArrayList<>();

    /**
     * Load outcomes go to handleResult with result true on success and false on error; click
     * events pass straight to the app listener.
     */
    private AdEventListener eventListener = new AdEventListener() {
        @Override
        public final void onLoadError(AdError e, boolean reportError) {
            handleResult(null, reportError, false, e);
        }

        @Override
        public final void onLoadSuccess(List<Ad> ads, boolean reportError) {
            handleResult(ads, reportError, true, null);
        }

        @Override
        public final void onAdClicked(Ad ad) {
            if (listener != null) {
                listener.onAdClicked(ad);
            }
        }

        @Override
        public final void onAdClickStart(Ad ad) {
            if (listener != null) {
                listener.onAdClickStart(ad);
            }
        }

        @Override
        public final void onAdClickEnd(Ad ad) {
            if (listener != null) {
                listener.onAdClickEnd(ad);
            }
        }
    };

    public NativeAdLoader(Context context, String placementId, int pageSize) {
        this.context = context;
        this.placementId = placementId;
        this.pageSize = pageSize;

        campaignLoader = new CampaignLoader(context, this.placementId);
        campaignLoader.setEventListener(eventListener);

        cache = new AdCache(this.context);
        cache.setPlacementId(placementId);
    }

    /**
     * Ignored before the SDK is initialized, so a listener set too early must be set again.
     */
    public final void setAdListener(AdListener listener) {
        try {
            if (!SdkManager.isInitialized()) {
                return;
            }
            this.listener = listener;
        } catch (Exception e) {
            // DO NOTHING
        }
    }

    public final void setSortType(int sortType) {
        try {
            if (!SdkManager.isInitialized()) {
                return;
            }
            campaignLoader.setSortType(sortType);
        } catch (Exception e) {
            // DO NOTHING
        }
    }

    //preload ads
    public final void fillCache() {
        try {
            if (!SdkManager.isInitialized()) {
                AdError error = new AdError();
                error.setCode(6);
                error.setMessage("SDK IS NOT INIT");

                if (listener != null) {
                    listener.onLoadError(error);
                }
                return;
            }

            if (!UploadLevelManager.getInstance(SdkManager.getInstance().getContext()).isAllowed()) {
                AdError error = new AdError();
                error.setCode(5);
                error.setMessage("UPLOAD DATA LEVEL IS TOO LOW");

                if (listener != null) {
                    listener.onLoadError(error);
                }
                return;
            }

            // When the cache already holds a full page, onAdfilled is reported and no request is
            // made.
            List<Ad> cachedAds = cache.getAds(pageSize);
            if (cachedAds.size() >= pageSize) {
                LogUtils.debug(TAG, "native fill----cache is full-------");
                if (listener != null) {
                    listener.onAdfilled();
                }
                return;
            }

            if (!filling) {
                filling = true;
            } else {
                LogUtils.debug(TAG, "calling fill, please wait------");
                return;
            }

            filledAds.clear();
            filledAds.addAll(cachedAds);

            // Requests only the shortfall: with pageSize 5 and 2 cached ads it asks for 3.
            campaignLoader.loadAds(pageSize - cachedAds.size());
        } catch (Exception e) {
            filling = false;
        }
    }

    //load ads
    public final void loadAds() {
        try {
            if (!SdkManager.isInitialized()) {
                AdError error = new AdError();
                error.setCode(6);
                error.setMessage("SDK IS NOT INIT");

                if (listener != null) {
                    listener.onLoadError(error);
                }
                return;
            }

            if (!UploadLevelManager.getInstance(SdkManager.getInstance().getContext()).isAllowed()) {
                AdError error = new AdError();
                error.setCode(5);
                error.setMessage("UPLOAD DATA LEVEL IS TOO LOW");

                if (listener != null) {
                    listener.onLoadError(error);
                }
                return;
            }

            List<Ad> cachedAds = cache.getAds(pageSize);
            if (cachedAds.size() >= pageSize) {
                LogUtils.debug(TAG, "native loadads----cache is full-------return callback");
                ArrayList<Ad> thisTimeAds = new ArrayList<>();
                thisTimeAds.addAll(cachedAds);
                // The ads are copied before removal so the delivered list stays intact, and
                // removing them keeps the next call from returning them again.
                cache.removeAds(cachedAds);
                if (listener != null) {
                    listener.onAdLoaded(thisTimeAds);
                }
                return;
            }
            if (!loading) {
                loading = true;
            } else {
                LogUtils.debug(TAG, "calling loadAd, please wait------");
                return;
            }

            loadedAds.clear();
            loadedAds.addAll(cachedAds);

            // refreshAds deletes the placement's stored campaigns before requesting, so the cached
            // ads now live only in loadedAds.
            campaignLoader.refreshAds(pageSize - cachedAds.size());
        } catch (Exception e) {
            loading = false;
        }
    }

    /**
     * For type-0 ads, the direct children of a ViewGroup become the click views; any other view is
     * registered with null click views.
     */
    private void trackAdView(Ad ad, View view) {
        try {
            if (!SdkManager.isInitialized()) {
                return;
            }

            if (ad.getNativeType() == 0) {
                if (view != null && view instanceof ViewGroup) {
                    List<View> clickViews = new ArrayList<>();
                    for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                        clickViews.add(((ViewGroup) view).getChildAt(i));
                    }
                    registerView(ad, view, clickViews);
                } else {
                    registerView(ad, view, null);
                }
            }
        } catch (Exception e) {
            // DO NOTHING
        }
    }

    public final void registerView(Ad ad, View view, List<View> clickViews) {
        try {
            if (!SdkManager.isInitialized()) {
                return;
            }
            // Only native type 0 is registered; the listener is reassigned on each call so a later
            // setAdListener reaches the handler.
            if (ad.getNativeType() == 0) {
                if (viewHandler == null) {
                    viewHandler = new ViewHandler(placementId, context);
                }
                viewHandler.setAdListener(listener);
                viewHandler.registerView(ad, view, clickViews);
            }
        } catch (Exception e) {
            // DO NOTHING
        }
    }

    public final void unregisterViews() {
        try {
            if (!SdkManager.isInitialized()) {
                return;
            }
            if (viewHandler != null) {
                viewHandler.unregisterView();
            }
        } catch (Exception e) {
            // DO NOTHING
        }
    }

    /**
     * Releases the loader, unregisters views and empties the in-memory cache map; stored campaigns
     * in the database are left in place.
     */
    public final void destroy() {
        try {
            if (!SdkManager.isInitialized()) {
                return;
            }

            if (campaignLoader != null) {
                campaignLoader.release();
            }

            if (viewHandler != null) {
                viewHandler.unregisterView();
            }

            if (cache != null) {
                cache.clear();
            }
        } catch (Exception e) {
            // DO NOTHING
        }
    }

    /**
     * reportError true selects the fill branch and false the load branch. When cached ads exist, a
     * failed request still reports onAdfilled or onAdLoaded with the cached ads alone; onLoadError
     * is sent only when nothing is available and result is false.
     */
    private void handleResult(List<Ad> ads, boolean reportError, boolean result, AdError e) {
        if (reportError) {
            if (ads != null) {
                filledAds.addAll(ads);
            }

            if (filledAds != null && filledAds.size() > 0) {
                if (listener != null) {
                    listener.onAdfilled();
                }
            } else {
                if (!result && listener != null) {
                    listener.onLoadError(e);
                }
            }

            if (filledAds != null) {
                // The merged list is saved before clearing, so cached and new ads end up stored
                // together.
                cache.saveAds(filledAds);
                filledAds.clear();
            }
            filling = false;
        } else {
            if (ads != null) {
                loadedAds.addAll(ads);
            }

            if (loadedAds != null && loadedAds.size() > 0) {
                ArrayList<Ad> thisTimeAds = new ArrayList<>();
                thisTimeAds.addAll(loadedAds);
                if (listener != null) {
                    listener.onAdLoaded(thisTimeAds);
                }
            } else {
                if (!result && listener != null) {
                    listener.onLoadError(e);
                }
            }

            if (loadedAds != null) {
                // Delivered ads are removed from the cache so they are not handed out twice.
                cache.removeAds(loadedAds);
                loadedAds.clear();
            }
            loading = false;
        }
    }
}
