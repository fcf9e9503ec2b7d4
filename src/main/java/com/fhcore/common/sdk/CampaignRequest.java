/*
 * Builds the query of one campaign request from its setters and performs it with HttpURLConnection
 * on whatever thread calls load. It parses the JSON answer into Campaigns and hands the result to
 * a Callback on that same thread. Call prepare and each setter once before load, since every call
 * appends another query parameter. While in flight, the request sits in SdkManager's request map
 * under its placement and ad type; if cancelling or a newer request with the same key removes it,
 * no callback runs.
 */
package com.fhcore.common.sdk;

import android.content.Context;
import android.net.Uri;

import com.fhcore.common.db.DbHelper;
import com.fhcore.common.db.TokenDao;
import com.fhcore.common.entity.Campaign;
import com.fhcore.common.entity.CampaignResponse;
import com.fhcore.common.utils.LogUtils;
import com.jalsaro.core.api.Ad;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

//One GET of campaigns from the ad server, run on the calling thread
public class CampaignRequest {
    private static final String TAG = CampaignRequest.class.getSimpleName();
    /**
     * Applied separately to connecting and to reading, up to 15 s each.
     */
    private static final int TIMEOUT = 15000;

    public interface Callback {
        void onSuccess(CampaignResponse response);

        void onFailed(String message);
    }

    private final Context context;
    private final String placementId;
    private final boolean debug;
    private final Uri.Builder query = new Uri.Builder();
    /**
     * Stays empty unless setAdType is called, which makes the request key end with a bare
     * underscore.
     */
    private String adType = "";
    private Callback callback;

    /**
     * @param debug logs the request's address
     */
    public CampaignRequest(Context context, String placementId, boolean debug) {
        this.context = context;
        this.placementId = placementId;
        this.debug = debug;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    //common parameters of every request
    public void prepare() {
        query.appendQueryParameter("appId", SdkManager.getInstance().getAppId());
        query.appendQueryParameter("placementId", placementId);
    }

    public void setAdType(String adType) {
        this.adType = adType;
        query.appendQueryParameter("adType", adType);
    }

    public void setOffset(int offset) {
        query.appendQueryParameter("offset", String.valueOf(offset));
    }

    public void setPageSize(int pageSize) {
        query.appendQueryParameter("pageSize", String.valueOf(pageSize));
    }

    public void setLimit(int limit) {
        query.appendQueryParameter("limit", String.valueOf(limit));
    }

    public void setSortType(int sortType) {
        query.appendQueryParameter("sortType", String.valueOf(sortType));
    }

    public void setExcludeIds(String excludeIds) {
        query.appendQueryParameter("excludeIds", excludeIds);
    }

    //null sends no token
    public void setToken(String token) {
        if (token != null) {
            query.appendQueryParameter("token", token);
        }
    }

    public void setVersion(String version) {
        query.appendQueryParameter("version", version);
    }

    /**
     * Registered with SdkManager while in flight: once cancelled, the answer reaches no callback.
     */
    public void load(boolean reportError) {
        SdkManager sdk = SdkManager.getInstance();
        String key = SdkManager.requestKey(placementId, adType);
        // Registered before the network call, so that cancelRequest, or a newer request with the
        // same key, can take its place while it runs. For example, placement example-slot with
        // type 1 gives the key example-slot_1.
        sdk.requests.put(key, this);

        CampaignResponse response = null;
        String failure = null;
        try {
            // The builder holds only query parameters, so its string goes straight after the
            // server address.
            String url = sdk.serverUrl + query.build();
            if (debug) {
                LogUtils.debug(TAG, url);
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
            } finally {
                connection.disconnect();
            }

            // An HTTP error status makes getInputStream throw; that, like any other exception,
            // ends up as the failure message.
            JSONObject result = new JSONObject(body.toString("UTF-8")).optJSONObject("result");
            if (result == null) {
                failure = "result is null";
            } else {
                List<Ad> ads = new ArrayList<>();
                JSONArray array = result.optJSONArray("ads");
                // A missing ads array still counts as success, with an empty list. Timestamp 0
                // marks each campaign as not yet cached.
                for (int i = 0; array != null && i < array.length(); i++) {
                    ads.add(new Campaign(array.getJSONObject(i), 0));
                }
                String token = result.optString("token", null);
                if (token != null) {
                    // Saved before the cancel check, so even a cancelled request leaves its token
                    // for the next one.
                    TokenDao.getInstance(DbHelper.getInstance(context)).save(token, placementId);
                }
                response = new CampaignResponse(ads, token);
            }
        } catch (Exception e) {
            // An exception without a message gives the text "null", so onFailed never gets a null
            // string.
            failure = String.valueOf(e.getMessage());
        }

        // remove(key, this) fails when this entry was cancelled or replaced, and the answer is
        // then dropped. A request with no callback is still unregistered here.
        if (!sdk.requests.remove(key, this) || callback == null) {
            return;
        }
        if (response != null) {
            callback.onSuccess(response);
        } else {
            callback.onFailed(failure);
        }
    }
}
