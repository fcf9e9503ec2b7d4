/*
 * Stores and reads back the campaigns of one placement through CampaignDao, so setPlacementId must
 * run before any save, load or delete. saveAds writes each Campaign row, and getAds queries up to
 * a page of rows. getAds drops the whole set when its first row is older than the app setting's
 * cache expire time, and it deletes rows whose package is already installed. removeAds deletes
 * type-0 ads from the database and type-1 ads from an in-memory map. saveAds, getAds and removeAds
 * run under the instance lock, skip database work once the weakly held Context is gone, and
 * swallow storage exceptions.
 */
package com.jalsaro.nativeads.ads;

import android.content.Context;

import com.fhcore.common.db.CampaignDao;
import com.fhcore.common.db.DbHelper;
import com.fhcore.common.entity.Campaign;
import com.fhcore.common.sdk.SdkManager;
import com.fhcore.common.setting.AppSetting;
import com.fhcore.common.setting.AppSettingManager;
import com.jalsaro.core.api.Ad;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

//Cache ads for one placement
public final class AdCache {
    /**
     * Held weakly so the cache does not keep the Context alive; every database path checks both
     * the reference and its referent for null first.
     */
    private WeakReference<Context> contextRef;
    /**
     * In-memory ad lists keyed by native type; removeAds only consults key 1, and clear empties
     * the map without touching the database.
     */
    private HashMap<Integer, List<Ad>> adsByType = new HashMap<>();

    /**
     * Scopes every DAO save, query and delete; stays null until setPlacementId is called.
     */
    private String placementId;
    /**
     * Fetched lazily on the first non-empty query and reused afterwards.
     */
    private AppSetting config;

    public AdCache(Context context) {
        contextRef = new WeakReference<>(context);
    }

    private void setContext(Context context) {
        contextRef = new WeakReference<>(context);
    }

    public final void setPlacementId(String placementId) {
        this.placementId = placementId;
    }

    public final void saveAds(List<Ad> ads) {
        synchronized (this) {
            for (Ad ad : ads) {
                saveAd(ad);
            }
        }
    }

    /**
     * Always returns a non-null list, empty when nothing usable is stored or loading failed, so
     * callers can test size() directly.
     */
    public final List<Ad> getAds(int pageSize) {
        synchronized (this) {
            List<Ad> ads = new ArrayList<>();
            List<Campaign> needLoadingAds = loadCachedAds(pageSize);

            if (needLoadingAds != null) {
                ads.addAll(needLoadingAds);
            }
            return ads;
        }
    }

    /**
     * For each ad, type 1 removes the first in-memory entry with an equal id, and type 0 deletes
     * this placement's row when the context is alive; other types are ignored.
     */
    public final void removeAds(List<Ad> ads) {
        synchronized (this) {
            if (ads != null && ads.size() > 0) {
                List<Ad> tempAds;
                for (Ad ad : ads) {
                    if (ad.getNativeType() == 1) {
                        tempAds = adsByType.get(1);
                        if (tempAds != null) {
                            for (Ad oldAd : tempAds) {
                                if (ad.getId().equals(oldAd.getId())) {
                                    // The break right after remove stops the for-each before it
                                    // touches the modified list again.
                                    tempAds.remove(oldAd);
                                    break;
                                }
                            }
                        }
                    }

                    if (ad.getNativeType() == 0 && contextRef != null && contextRef.get() != null) {
                        DbHelper dataStore = DbHelper.getInstance(contextRef.get());
                        CampaignDao adStore = CampaignDao.getInstance(dataStore);
                        adStore.deleteAd(ad.getId(), placementId);
                    }
                }
            }
        }
    }

    /**
     * Only Campaign instances are persisted; null and other Ad types are skipped, and any DAO
     * exception is swallowed.
     */
    private void saveAd(Ad ad) {

        try {
            if (contextRef != null && contextRef.get() != null) {
                DbHelper dataStore = DbHelper.getInstance(contextRef.get());
                CampaignDao adStore = CampaignDao.getInstance(dataStore);
                if (ad != null) {
                    if (ad instanceof Campaign) {
                        adStore.save((Campaign) ad, placementId);
                    }
                }
            }
        } catch (Exception e) {
            // DO NOTHING
        }
    }

    /**
     * Returns null for a collected context, an empty query, an expired set or any exception;
     * otherwise it returns the rows whose app is not installed, which may be an empty list.
     */
    private List<Campaign> loadCachedAds(int pageSize) {
        try {
            if (contextRef != null && contextRef.get() != null) {
                DbHelper dataStore = DbHelper.getInstance(contextRef.get());

                CampaignDao adStore = CampaignDao.getInstance(dataStore);
                List<Campaign> ads = adStore.query(placementId, pageSize);

                if (ads == null || ads.size() <= 0) {
                    return null;
                }

                if (config == null) {
                    config = AppSettingManager.getInstance(SdkManager.getInstance().getContext())
                            .getSetting(SdkManager.getInstance().getAppId());
                }

                // Expiry is judged by the first row only: with an expire time of 3600000 ms and a
                // first row stamped 3700000 ms ago, every row of the placement is deleted and null
                // returned.
                long cacheExpireTime = config.getCacheExpireTime();
                Campaign firstAd = ads.get(0);
                if (System.currentTimeMillis() - firstAd.getTimestamp() > cacheExpireTime) {
                    adStore.deleteAds(placementId, 1);
                    return null;
                }

                List<Campaign> needLoadingAds = new ArrayList<>();

                for (Campaign internalAd : ads) {
                    // Installed rows are deleted from the store while the loop walks the query
                    // result, not the list being returned, so iteration is unaffected.
                    if (!SdkManager.isAppInstalled(internalAd.getPackageName())) {
                        needLoadingAds.add(internalAd);
                    } else {
                        // remove cached ads whose app is already installed
                        adStore.deleteAd(internalAd.getId(), placementId);
                    }
                }
                return needLoadingAds;
            } else {
                return null;
            }
        } catch (Exception e) {
            // DO NOTHING
        }
        return null;
    }

    public final void clear() {
        if (adsByType != null) {
            adsByType.clear();
        }
    }
}
