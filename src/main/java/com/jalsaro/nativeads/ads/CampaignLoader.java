/*
 * Requests campaigns for one placement from the server and reports the outcome to an
 * AdEventListener. loadAds and refreshAds both cancel any pending request. refreshAds also resets
 * ViewHandler and deletes the stored campaigns. Both then check the network and run a
 * TokenFetchTask that files a token under a fresh request UUID. When that task finishes, a
 * CampaignRequest is built on the SDK executor with offset, limit, sort type, exclude ids and that
 * token. CampaignCallback filters the response, records the returned campaigns as exclusions,
 * advances the persisted paging offset and calls onLoadSuccess or onLoadError, passing on the
 * reportError flag (true from loadAds, false from refreshAds) unchanged.
 */
package com.jalsaro.nativeads.ads;

import android.Manifest;
import android.content.Context;

import com.fhcore.common.db.CampaignDao;
import com.fhcore.common.db.DbHelper;
import com.fhcore.common.db.ExcludeDao;
import com.fhcore.common.db.TokenDao;
import com.fhcore.common.entity.Campaign;
import com.fhcore.common.entity.CampaignResponse;
import com.fhcore.common.entity.ExcludeRecord;
import com.fhcore.common.entity.InstalledApp;
import com.fhcore.common.sdk.CampaignRequest;
import com.fhcore.common.sdk.Constants;
import com.fhcore.common.sdk.SdkManager;
import com.fhcore.common.setting.AppSetting;
import com.fhcore.common.setting.AppSettingManager;
import com.fhcore.common.setting.UnitSetting;
import com.fhcore.common.setting.UnitSettingManager;
import com.fhcore.common.task.AdRequester;
import com.fhcore.common.task.Task;
import com.fhcore.common.task.TaskRunner;
import com.fhcore.common.utils.CommonUtils;
import com.fhcore.common.utils.LogUtils;
import com.fhcore.common.utils.NetworkUtils;
import com.fhcore.common.utils.PrefsUtils;
import com.jalsaro.core.api.Ad;
import com.jalsaro.core.api.AdError;
import com.jalsaro.nativeads.api.NativeAds;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;

/**
 * Loads campaigns for one placement
 */

public class CampaignLoader {

    private static String TAG = CampaignLoader.class.getSimpleName();

    public static final int UNLIMITED = 0;
    /**
     * Value of the unit setting's ad limit that resolveLimit turns into the requested page size.
     */
    public static final int DEFAULT_LIMIT = -2;

    private AdEventListener listener;
    private WeakReference<Context> contextRef;
    /**
     * Passes a token from TokenFetchTask to the request runnable that follows it; the runnable
     * removes the entry it uses, and release clears the rest.
     */
    private Map<UUID, String> tokens = new HashMap<>();
    /**
     * Created lazily by the first TokenFetchTask and reused by later ones.
     */
    private DbHelper dataStore;

    private AppSetting settings;
    /**
     * Unit setting for this placement, fetched lazily by the first request and reused for offset
     * wrapping and the ad limit.
     */
    private UnitSetting campaignConfig;

    private String placementId;

    /**
     * Paging offset sent with each request; restored from shared preferences under "offset_" plus
     * the placement id, and written back on every change, so paging continues across instances.
     */
    private int offset = 0;

    /**
     * Sort category; only NativeAds.CATEGORY_APP and CATEGORY_GAME are copied into the request.
     */
    private int sortType = 0;

    private AdRequester requester;

    /**
     * The initial offset is read through contextRef, so the context must be non-null when
     * constructing.
     */
    public CampaignLoader(Context context, String placementId) {
        contextRef = new WeakReference<>(context);
        this.placementId = placementId;

        this.requester = new AdRequester(context, this.placementId);

        offset = PrefsUtils.getInt(contextRef.get(), Constants.PREFS_NAME, "offset_" + this.placementId, 0);
    }

    public final void setEventListener(AdEventListener listener) {
        this.listener = listener;
    }

    private int getSortType() {
        return sortType;
    }

    public final void setSortType(int sort) {
        sortType = sort;
    }

    /**
     * Fill path: keeps the stored campaigns and sends reportError true; does nothing if the
     * context has been collected.
     */
    public final void loadAds(int pageSize) {
        try {
            cancelPendingRequest();

            Context context = contextRef.get();
            if (context != null) {
                requestAds(context, true, pageSize);
            }
        } catch (Exception e) {
            // DO NOTHING
        }
    }

    /**
     * Refresh path: resets ViewHandler and deletes the placement's stored campaigns before
     * requesting with reportError false.
     */
    public final void refreshAds(int pageSize) {
        try {
            cancelPendingRequest();

            Context context = contextRef.get();
            if (context != null) {
                ViewHandler.reset();

                CampaignDao.getInstance(DbHelper.getInstance(context)).deleteAds(placementId, 1);

                requestAds(context, false, pageSize);
            }
        } catch (Exception e) {
            // DO NOTHING
        }
    }

    /**
     * Returns false only when the network-state permission is held and no network is available;
     * without the permission, or on an exception, the request proceeds. The NETWORK ERROR (code 2)
     * is sent only when reportError is false, so the fill path stops without a callback.
     */
    private boolean checkNetwork(Context context, boolean reportError) {
        try {
            //网络错误
            if (NetworkUtils.hasPermission(Manifest.permission.ACCESS_NETWORK_STATE, context)) {
                if (!NetworkUtils.isNetworkAvailable(context)) {
                    if (!reportError) {
                        AdError error = new AdError();
                        error.setCode(2);
                        error.setMessage("NETWORK ERROR");

                        notifyError(error, reportError);
                    }
                    return false;
                }
            }
        } catch (Exception e) {
            return true;
        }
        return true;
    }

    private void requestAds(final Context context, final boolean reportError, final int pageSize) {

        try {

            // Checked here so the token task is not started offline, and checked again inside the
            // runnable because the network may drop before it runs.
            if (!checkNetwork(context, reportError)) {
                return;
            }

            // A fresh id per call keys the token, so overlapping requests each pick up only their
            // own entry in tokens.
            final UUID requestId = CommonUtils.newUuid();

            TokenFetchTask task = new TokenFetchTask(requestId, context);

            TaskRunner taskRunner = new TaskRunner(context);
            taskRunner.run(task, new Task.Listener() {
                @Override
                public void onStateChanged(int finalResult) {
                    // Only the FINISHED state continues on to the server request.
                    if (finalResult == Task.State.FINISHED) {

                        SdkManager.getInstance().execute(new Runnable() {
                            @Override
                            public void run() {

                                try {

                                    //网络错误
                                    if (!checkNetwork(context, reportError)) {
                                        return;
                                    }

                                    if (settings == null) {
                                        settings = AppSettingManager.getInstance(SdkManager.getInstance().getContext())
                                                .getSetting(SdkManager.getInstance().getAppId());
                                    }

                                    if (campaignConfig == null) {
                                        campaignConfig = UnitSettingManager.getInstance(SdkManager.getInstance()
                                                .getContext())
                                                .getSetting(placementId, 42);
                                    }

                                    CampaignRequest campaignRequest = new CampaignRequest(context, placementId, false);

                                    CampaignCallback callback = new CampaignCallback();

                                    callback.setReportError(reportError);
                                    callback.setPageSize(pageSize);

                                    campaignRequest.setCallback(callback);
                                    campaignRequest.prepare();
                                    campaignRequest.setAdType("42");

                                    // The offset wraps once it passes offsetPages pages: with
                                    // offsetPages 3 and pageSize 10, an offset of 31 is reset to 0
                                    // and saved, while 30 is still sent.
                                    if (offset > campaignConfig.getOffsetPages() * pageSize) {
                                        offset = 0;
                                        PrefsUtils.putInt(contextRef.get(), Constants.PREFS_NAME, "offset_" + placementId, offset);
                                    }

                                    campaignRequest.setOffset(offset);

                                    campaignRequest.setPageSize(pageSize);

                                    // With adLimit -2 and pageSize 5 the limit is 5; with adLimit
                                    // 0 resolveLimit gives -1 and the runnable returns here before
                                    // sending; a positive adLimit is used as is.
                                    int limit = resolveLimit(campaignConfig.getAdLimit(), pageSize);
                                    if (limit <= 0) {
                                        return;
                                    }
                                    campaignRequest.setLimit(limit);

                                    // Only the app and game categories are sent as the sort type; any
                                    // other value leaves the request's default.
                                    if (getSortType() == NativeAds.CATEGORY_APP || getSortType() == NativeAds.CATEGORY_GAME) {
                                        campaignRequest.setSortType(getSortType());
                                    }

                                    JSONArray filterArray = new JSONArray();

                                    // These are the ids that CampaignCallback recorded for this
                                    // placement; they are sent as a JSON array string and omitted
                                    // when there are none.
                                    long[] excludeIds = ExcludeDao.getInstance(DbHelper.getInstance(context)).getExcludeIds(placementId);

                                    if (excludeIds != null) {
                                        for (long id : excludeIds) {
                                            filterArray.put(id);
                                        }
                                    }

                                    if (filterArray.length() > 0) {
                                        campaignRequest.setExcludeIds(filterArray.toString());
                                    }

                                    // The token is used once and removed, so the map does not grow
                                    // with finished requests; without an entry the request is sent
                                    // with no token.
                                    if (tokens != null && tokens.containsKey(requestId)) {
                                        campaignRequest.setToken(tokens.get(requestId));

                                        tokens.remove(requestId);
                                    }

                                    campaignRequest.setVersion("1");

                                    //开始广告加载
                                    campaignRequest.load(reportError);
                                } catch (Exception e) {
                                    // Any exception while building or sending becomes SERVER ERROR
                                    // (code 3), whatever reportError is.
                                    AdError error = new AdError();
                                    error.setCode(3);
                                    error.setMessage("SERVER ERROR");
                                    notifyError(error, reportError);
                                }
                            }
                        });
                    }
                }
            });

        } catch (Exception e) {
            AdError error = new AdError();
            error.setCode(3);
            error.setMessage("SERVER ERROR");
            notifyError(error, reportError);
        }
    }

    //返回limit
    private static int resolveLimit(int adLimit, int count) {
        // Maps the unit setting's limit: DEFAULT_LIMIT yields the page size, any other
        // non-positive value yields -1, and a positive value passes through unchanged.
        if (adLimit == DEFAULT_LIMIT) {
            return count;
        }

        if (adLimit <= 0) {
            return -1;
        }
        return adLimit;
    }

    /**
     * Clearing the listener makes notifyLoaded and notifyError drop results of requests still in
     * flight; pending tokens are cleared too.
     */
    public final void release() {
        try {
            listener = null;
            if (tokens != null) {
                tokens.clear();
            }
        } catch (Exception e) {
            // DO NOTHING
        }
    }

    private void cancelPendingRequest() {
        // Uses the same 42 value that requestAds passes for the unit setting and the ad type.
        SdkManager.getInstance().cancelRequest(placementId, 42);
    }

    /**
     * Silently drops the result when no listener is set or release has cleared it.
     */
    private void notifyLoaded(List<Ad> ads, boolean reportError) {
        LogUtils.debug(TAG, "onLoadAdCallback");

        if (listener != null) {
            listener.onLoadSuccess(ads, reportError);
        }
    }

    private void notifyError(AdError e, boolean reportError) {
        if (listener != null) {
            LogUtils.debug(TAG, "onLoadErrorCallback");
            listener.onLoadError(e, reportError);
        }
    }

    //请求广告接口回调
    private final class CampaignCallback implements CampaignRequest.Callback {

        /**
         * Set per request from requestAds, so each result reaches the listener with the flag of
         * the call that started it.
         */
        private boolean reportError = false;

        /**
         * Caps how many non-installed ads from the response are accepted.
         */
        private int pageSize;

        private boolean isReportError() {
            return reportError;
        }

        public final void setReportError(boolean reportError) {
            this.reportError = reportError;
        }

        public final void setPageSize(int pageSize) {
            this.pageSize = pageSize;
        }

        //请求成功回调
        @Override public final void onSuccess(CampaignResponse campaignResponse) {

            try {

                LogUtils.debug(TAG, "load campaign onSuccess");

                // A null response returns without a listener callback and leaves the offset
                // untouched.
                if (campaignResponse == null) {
                    return;
                }

                List<Ad> results = campaignResponse.getAds();

                Context context = contextRef.get();

                List<Ad> loadSuccessResults = null;

                // An empty ad list resets the offset to 0 and returns without calling the
                // listener.
                if (results == null || results.size() <= 0) {

                    offset = 0;
                    PrefsUtils.putInt(contextRef.get(), Constants.PREFS_NAME, "offset_" + placementId, offset);

                    return;
                }

                //record ads whose app is installed, keep the others within the page size
                List<Ad> validAds = new ArrayList<>();

                int installedCount = 0;

                // Non-installed ads are kept only when their index in the whole response is below
                // pageSize, so installed ads earlier in the list still use up slots: with pageSize
                // 2, results [installed, A, B] keep only A.
                for (int i = 0; i < results.size(); i++) {
                    Ad ad = results.get(i);

                    if (SdkManager.isAppInstalled(ad.getPackageName())) {
                        if (SdkManager.getInstalledApps() != null) {
                            // Installed ads are added to SdkManager's installed-app list only when
                            // that list exists, and only then counted.
                            InstalledApp installedApp = new InstalledApp(ad.getId(), ad.getPackageName(), System.currentTimeMillis());
                            SdkManager.addInstalledApp(installedApp);
                            installedCount++;
                        }
                    } else {
                        if (i < pageSize) {
                            validAds.add(ad);
                        }
                    }

                }

                if (installedCount > 0) {
                    // Saved once after the loop, and only when at least one installed app was
                    // added.
                    SdkManager.getInstance().saveInstalledApps();
                }

                if (validAds.size() > 0) {
                    loadSuccessResults = new ArrayList<>();
                    if (context != null) {
                        ExcludeDao excludeDao = ExcludeDao.getInstance(DbHelper.getInstance(context));
                        // Expired records are cleared before the exists checks below, so an ad
                        // whose record expired is recorded again.
                        excludeDao.clearExpired();

                        for (int i = 0; i < validAds.size(); i++) {
                            // The cast expects Campaign instances; any other Ad throws and ends in
                            // the SERVER ERROR catch.
                            Campaign ad = (Campaign) validAds.get(i);

                            // return ads by page size
                            if (i >= pageSize) {
                                break;
                            }

                            // Ads with status 99 are neither returned nor recorded.
                            if (ad.getStatus() != 99) {
                                loadSuccessResults.add(ad);

                                // Each returned ad is recorded at most once per placement, with
                                // count 0 and the current time; later requests send its id in the
                                // exclude list.
                                if (!excludeDao.exists(ad.getId(), placementId)) {
                                    ExcludeRecord excludeRecord = new ExcludeRecord();
                                    excludeRecord.setId(ad.getId());
                                    excludeRecord.setExtra(ad.getExtra());
                                    excludeRecord.enable();
                                    excludeRecord.setCount(0);
                                    excludeRecord.setTime(System.currentTimeMillis());
                                    excludeDao.insert(excludeRecord, placementId);
                                }
                            }
                        }
                    }
                }

                // The offset advances by the number returned, e.g. from 10 to 13 for three ads;
                // when none survive it goes back to 0.
                if (loadSuccessResults != null && loadSuccessResults.size() > 0) {
                    offset = offset + loadSuccessResults.size();
                    PrefsUtils.putInt(contextRef.get(), Constants.PREFS_NAME, "offset_" + placementId, offset);
                } else {
                    offset = 0;
                    PrefsUtils.putInt(contextRef.get(), Constants.PREFS_NAME, "offset_" + placementId, offset);
                }

                if (loadSuccessResults != null && loadSuccessResults.size() > 0) {
                    notifyLoaded(loadSuccessResults, reportError);
                } else {
                    // Code 4 covers every case where nothing survived, including a collected
                    // context and ads that all had status 99.
                    AdError error = new AdError();
                    error.setMessage("APP INSTALLED");
                    error.setCode(4);
                    notifyError(error, reportError);
                }

            } catch (Exception e) {
                AdError error = new AdError();
                error.setCode(3);
                error.setMessage("SERVER ERROR");
                notifyError(error, reportError);
            }
        }

        //请求失败回调
        @Override public final void onFailed(String message) {

            LogUtils.debug(TAG, "load campaign onFailed");

            offset = 0;
            PrefsUtils.putInt(contextRef.get(), Constants.PREFS_NAME, "offset_" + placementId, offset);

            AdError error = new AdError();
            // Only the exact message "result is null" maps to NO ADS FILLED (code 7); every other
            // failure becomes SERVER ERROR (code 3).
            if ("result is null".equals(message)) {
                error.setCode(7);
                error.setMessage("NO ADS FILLED");
            } else {
                error.setCode(3);
                error.setMessage("SERVER ERROR");
            }
            notifyError(error, reportError);
        }
    }

    /**
     * Runs on a TaskRunner before each request: clears expired tokens, reads this placement's
     * token and files it under the request id. Exceptions are swallowed, so the request then goes
     * out without a token.
     */
    final class TokenFetchTask extends Task {

        private Context context;

        private UUID requestId;

        public TokenFetchTask(UUID requestId, Context context) {
            this.requestId = requestId;
            this.context = context;
        }

        @Override public final void execute() {
            try {
                if (context != null) {

                    if (dataStore == null) {
                        dataStore = DbHelper.getInstance(context);
                    }

                    TokenDao tokenDao = TokenDao.getInstance(dataStore);
                    tokenDao.clearExpired();

                    String token = tokenDao.getToken(placementId);

                    // A null token is still stored, so the runnable finds the key and passes null
                    // to setToken.
                    if (tokens != null) {
                        tokens.put(requestId, token);
                    }
                }
            } catch (Exception e) {
                // DO NOTHING
            }
        }

        @Override public final void cancel() {

        }

        @Override public final void finish() {

        }
    }
}
