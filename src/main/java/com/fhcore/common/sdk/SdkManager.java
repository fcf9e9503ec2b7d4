/*
 * Holds the SDK's one live configuration: app context, app id, ad server address, a single-thread
 * executor for background work, and the map of campaign requests in flight. init builds a new
 * manager, loads the installed-app list saved in preferences, and only then publishes the manager,
 * so getInstance stays null until the first init finishes. Most helpers here use the published
 * instance and need init to have run. The installed-app list lives in memory and reaches
 * preferences only through saveInstalledApps.
 */
package com.fhcore.common.sdk;

import android.content.Context;
import android.content.pm.PackageManager;

import com.fhcore.common.entity.InstalledApp;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

//Started once by the app; holds the SDK's settings and its background thread
public final class SdkManager {
    private static final String KEY_INSTALLED_APPS = "installed_apps";

    private static volatile SdkManager instance;
    /**
     * Static and replaced by each init, so apps added before saveInstalledApps are lost on the
     * next init.
     */
    private static List<InstalledApp> installedApps;

    private final Context context;
    private final String appId;
    final String serverUrl;
    /**
     * One thread runs tasks one at a time in the order given; callers rely on this to wait for
     * earlier work.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    //Requests in flight, by placement id and ad type
    final Map<String, CampaignRequest> requests = new ConcurrentHashMap<>();

    private SdkManager(Context context, String appId, String serverUrl) {
        this.context = context;
        this.appId = appId;
        this.serverUrl = serverUrl;
    }

    /**
     * Starts the SDK with the app's id and the ad server's address. A later call starts it again
     * with the new settings.
     */
    public static synchronized void init(Context context, String appId, String serverUrl) {
        if (instance != null) {
            // Tasks already queued on the old executor still run, but from here on the old manager
            // refuses new ones.
            instance.executor.shutdown();
        }
        SdkManager manager = new SdkManager(context.getApplicationContext(), appId, serverUrl);
        List<InstalledApp> apps = new ArrayList<>();
        try {
            JSONArray saved = new JSONArray(context.getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE)
                    .getString(KEY_INSTALLED_APPS, "[]"));
            for (int i = 0; i < saved.length(); i++) {
                JSONObject app = saved.getJSONObject(i);
                // A bad entry ends the loop in the catch below: entries read before it are kept,
                // and later ones are lost.
                apps.add(new InstalledApp(app.getLong("id"), app.getString("packageName"), app.getLong("time")));
            }
        } catch (Exception e) {
            // DO NOTHING
        }
        installedApps = apps;
        instance = manager;
    }

    public static boolean isInitialized() {
        return instance != null;
    }

    public static SdkManager getInstance() {
        return instance;
    }

    public Context getContext() {
        return context;
    }

    public String getAppId() {
        return appId;
    }

    public void execute(Runnable runnable) {
        executor.execute(runnable);
    }

    //The request in flight for this placement and type delivers no callback
    public void cancelRequest(String placementId, int adType) {
        // The int is turned into text to match the key CampaignRequest builds from its string
        // type; placement example-slot with type 1 gives example-slot_1.
        requests.remove(requestKey(placementId, String.valueOf(adType)));
    }

    //key of a request in flight, shared with CampaignRequest
    static String requestKey(String placementId, String adType) {
        return placementId + "_" + adType;
    }

    public static boolean isAppInstalled(String packageName) {
        try {
            // getPackageInfo throws NameNotFoundException when no package of that name is
            // installed.
            instance.context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static List<InstalledApp> getInstalledApps() {
        return installedApps;
    }

    public static void addInstalledApp(InstalledApp app) {
        installedApps.add(app);
    }

    public void saveInstalledApps() {
        try {
            JSONArray apps = new JSONArray();
            for (InstalledApp app : installedApps) {
                apps.put(new JSONObject().put("id", app.getId()).put("packageName", app.getPackageName())
                        .put("time", app.getTime()));
            }
            context.getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE).edit()
                    .putString(KEY_INSTALLED_APPS, apps.toString()).apply();
        } catch (Exception e) {
            // DO NOTHING
        }
    }
}
