/*
 * Drives NativeAds against a local AdServer holding campaigns 1 to 8, whose package names are
 * com.example.app1 to app8. start() inits SdkManager at the server's URL and gives the slot a
 * listener that turns each callback into a short string in the events queue. Each test calls fill,
 * loadAd or registerView and reads the resulting events one at a time through next(). It then
 * checks the query maps and tokens the server recorded. Prefs, DB rows and installed packages are
 * set up directly to steer the loader.
 */
package com.jalsaro.nativeads.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.fhcore.common.db.CampaignDao;
import com.fhcore.common.db.DbHelper;
import com.fhcore.common.entity.Campaign;
import com.fhcore.common.sdk.Constants;
import com.fhcore.common.sdk.SdkManager;
import com.fhcore.common.sdk.UploadLevelManager;
import com.fhcore.common.utils.PrefsUtils;
import com.jalsaro.core.api.Ad;
import com.jalsaro.core.api.AdError;
import com.jalsaro.core.api.AdListener;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import stubs.AdServer;

/**
 * Runs NativeAds with the SDK started and the stand-in ad server serving on 127.0.0.1. The slot
 * is made with CATEGORY_APP, which the loader takes as its page size of 2.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeAdsTest {
    /**
     * Also the suffix of the "offset_" prefs key written in offsetWrapsPastTheOffsetPages and the
     * slot of the cache row saved in expiredCacheRowsAreDropped.
     */
    private static final String SLOT = "slot1";

    /**
     * Callbacks may arrive off the test thread, so a blocking queue lets next() wait with a
     * timeout while poll() checks that nothing came.
     */
    private final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<>();
    /**
     * Replaced on every onAdLoaded, so after "loaded 3,4" index 0 is ad 3; registerView calls take
     * their ads from here.
     */
    private final List<Ad> loaded = new ArrayList<>();
    private Application app;
    private AdServer server;
    private NativeAds nativeAds;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Eight campaigns in pages of two give data at offsets 0, 2, 4 and 6.
        server = startServer(1, 2, 3, 4, 5, 6, 7, 8);
        // Tests that need another server or freshly stored prefs call start() again and replace
        // nativeAds.
        nativeAds = start(server);
    }

    @After
    public void tearDown() {
        // Only the server from setUp is stopped here; a test that starts another server stops it
        // itself.
        server.stop();
    }

    @Test
    public void fillCachesAdsAndAFullCacheAnswersAtOnce() throws Exception {
        nativeAds.fill();
        assertEquals("filled", next());
        nativeAds.fill();
        assertEquals("filled", next());
        // Two "filled" events but one request, so the second fill was answered without asking the
        // server.
        assertEquals(1, server.getRequests().size());
    }

    @Test
    public void loadDeliversAdsFromTheServer() throws Exception {
        nativeAds.loadAd();
        assertEquals("loaded 1,2", next());
        // AdServer stores query values URL-decoded, so they compare as plain strings.
        assertEquals("42", server.getRequests().get(0).get("adType"));
    }

    @Test
    public void categoryIsSentAsSortType() throws Exception {
        nativeAds.setAdCat(NativeAds.CATEGORY_GAME);
        nativeAds.loadAd();
        assertEquals("loaded 1,2", next());
        // The category set before loadAd shows up in the first query's sortType.
        assertEquals("1", server.getRequests().get(0).get("sortType"));
    }

    @Test
    public void clickOnARegisteredViewIsReportedAndOpensTheStorePage() throws Exception {
        nativeAds.loadAd();
        assertEquals("loaded 1,2", next());
        FrameLayout view = new FrameLayout(app);
        TextView title = new TextView(app);
        view.addView(title);
        // No click list is given; the test expects a click on the child TextView, not on the
        // container, to be reported.
        nativeAds.registerView(loaded.get(0), view);

        title.performClick();
        // The three click events must arrive in this order, one per next() call.
        assertEquals("clicked 1", next());
        assertEquals("click start 1", next());
        assertEquals("click end 1", next());
        // The intent is started from the Application, which on Android needs
        // FLAG_ACTIVITY_NEW_TASK; its package is ad 1's name from ad().
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://details?id=com.example.app1", intent.getDataString());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void viewsStopReactingOnUnregisterAndOnANewLoad() throws Exception {
        nativeAds.loadAd();
        assertEquals("loaded 1,2", next());
        Button button = new Button(app);
        nativeAds.registerView(loaded.get(0), new FrameLayout(app), Collections.singletonList(button));
        nativeAds.unRegisterView();
        // If this click produced an event, the next() below would return it instead of "loaded
        // 3,4".
        button.performClick();

        // The same button is registered again for ad 2, and the new load must detach it.
        nativeAds.registerView(loaded.get(1), new FrameLayout(app), Collections.singletonList(button));
        nativeAds.loadAd();
        assertEquals("loaded 3,4", next());
        button.performClick();
        // Neither click, after unregistering or after the new load, produced an event or started
        // an activity.
        assertNull(events.poll());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void releaseDropsAResultInFlight() throws Exception {
        nativeAds.loadAd();
        nativeAds.release();
        // Waits up to 5 s (100 × 50 ms) until the load has reached the server, so the request was
        // sent although release came first.
        for (int i = 0; i < 100 && server.getRequests().isEmpty(); i++) {
            Thread.sleep(50);
        }
        assertEquals(1, server.getRequests().size());
        // Lets a task queued after the load run; the queue must still be empty, so no callback
        // followed the release.
        awaitSdkThread();
        assertNull(events.poll());
    }

    @Test
    public void cachedAdsAreServedWithoutRequestAndPagingGoesOn() throws Exception {
        nativeAds.fill();
        assertEquals("filled", next());
        nativeAds.loadAd();
        assertEquals("loaded 1,2", next());
        // The fill made the only request; this load was answered from its cache.
        assertEquals(1, server.getRequests().size());

        // The cache is empty now: the next load asks the server from the offset reached, with the
        // ads returned excluded and the last answer's token.
        nativeAds.loadAd();
        assertEquals("loaded 3,4", next());
        Map<String, String> second = server.getRequests().get(1);
        // Offset 0 plus the two ads served gives 2.
        assertEquals("2", second.get("offset"));
        assertEquals("[1,2]", second.get("excludeIds"));
        assertEquals(server.getTokens().get(0), second.get("token"));
    }

    @Test
    public void offsetWrapsPastTheOffsetPages() throws Exception {
        // 3 offset pages of 2 ads: an offset of 6 is kept, then 8 goes back to 0.
        PrefsUtils.putInt(app, Constants.PREFS_NAME, "offset_" + SLOT, 6);
        nativeAds = start(server);
        nativeAds.loadAd();
        // Offset 6 selects campaign indexes 6 and 7, ids 7 and 8. The next offset, 8, is past the
        // data, so the second query goes out with 0 and returns 1 and 2.
        assertEquals("loaded 7,8", next());
        nativeAds.loadAd();
        assertEquals("loaded 1,2", next());
        assertEquals("6", server.getRequests().get(0).get("offset"));
        assertEquals("0", server.getRequests().get(1).get("offset"));
    }

    @Test
    public void installedAppsAreLeftOutAndUsePageSlots() throws Exception {
        install("com.example.app1");
        nativeAds.loadAd();
        // Ad 1 is dropped and not replaced, so the page of two holds one ad; the skipped ad is
        // listed by getInstalledApps.
        assertEquals("loaded 2", next());
        assertEquals(Long.valueOf(1), SdkManager.getInstalledApps().get(0).getId());

        install("com.example.app3");
        install("com.example.app4");
        nativeAds.loadAd();
        // The next page is ads 3 and 4, both now installed, so nothing is left and the load fails
        // with code 4.
        assertEquals("error 4", next());
    }

    @Test
    public void expiredCacheRowsAreDropped() throws Exception {
        // The row for ad 9 is saved with a timestamp two hours back (2 × 3600000 ms); the load
        // still returns 1 and 2, so that row is not served.
        CampaignDao.getInstance(DbHelper.getInstance(app)).save(new Campaign(
                ad(9), System.currentTimeMillis() - 2 * 3600000), SLOT);
        nativeAds.loadAd();
        assertEquals("loaded 1,2", next());
    }

    @Test
    public void errorsAreReportedWithTheirCodes() throws Exception {
        UploadLevelManager.getInstance(app).setLevel(0);
        nativeAds.loadAd();
        assertEquals("error 5", next());
        // The level is set back to 1 so the later loads in this test are not stopped by it.
        UploadLevelManager.getInstance(app).setLevel(1);

        AdServer empty = startServer();
        nativeAds = start(empty);
        nativeAds.loadAd();
        // An empty campaign file makes AdServer answer with no result field.
        assertEquals("error 7", next());
        empty.stop();

        // The server is stopped, so this instance's requests cannot connect, which is reported as
        // code 3.
        nativeAds = start(empty);
        nativeAds.loadAd();
        assertEquals("error 3", next());

        // The permission is granted before the active network is cleared, and the load then
        // reports 2.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        nativeAds.loadAd();
        assertEquals("error 2", next());
    }

    private NativeAds start(AdServer adServer) {
        // Re-init on every call points SdkManager at the given server's URL.
        SdkManager.init(app, "app1", adServer.getUrl());
        NativeAds ads = new NativeAds(app, SLOT, NativeAds.CATEGORY_APP);
        ads.setListener(new AdListener() {
            @Override
            public void onAdLoaded(List<Ad> ads) {
                loaded.clear();
                loaded.addAll(ads);
                // Ids are comma-joined, e.g. ads 1 and 2 give "loaded 1,2"; an empty list gives
                // "loaded " with a trailing space.
                StringBuilder ids = new StringBuilder();
                for (Ad ad : ads) {
                    ids.append(ids.length() > 0 ? "," : "").append(ad.getId());
                }
                events.add("loaded " + ids);
            }

            @Override
            public void onAdfilled() {
                events.add("filled");
            }

            @Override
            public void onLoadError(AdError error) {
                // Only the code is recorded, so tests compare errors by number.
                events.add("error " + error.getCode());
            }

            @Override
            public void onAdClicked(Ad ad) {
                events.add("clicked " + ad.getId());
            }

            @Override
            public void onAdClickStart(Ad ad) {
                events.add("click start " + ad.getId());
            }

            @Override
            public void onAdClickEnd(Ad ad) {
                events.add("click end " + ad.getId());
            }
        });
        return ads;
    }

    // The loader clears its loading flag only after the callback returns, so the SDK thread is
    // let finish before the next call.
    private String next() throws InterruptedException {
        // Gives null after 10 s with no event, so the assertion fails instead of hanging.
        String event = events.poll(10, TimeUnit.SECONDS);
        awaitSdkThread();
        return event;
    }

    private static void awaitSdkThread() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // The latch opens only when SdkManager's executor runs this task; otherwise assertTrue
        // fails after 10 s.
        SdkManager.getInstance().execute(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    private static JSONObject ad(long id) throws Exception {
        // packageName is built from the id, so id 1 is com.example.app1, the name install() and
        // the click test use.
        return new JSONObject().put("id", id).put("packageName", "com.example.app" + id).put("nativeType", 0);
    }

    private static AdServer startServer(long... ids) throws Exception {
        JSONArray campaigns = new JSONArray();
        for (long id : ids) {
            campaigns.put(ad(id));
        }
        // AdServer reads campaigns from a path, so the array goes through a temp file deleted at
        // JVM exit; with no ids it holds an empty array.
        File file = File.createTempFile("campaigns", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), campaigns.toString().getBytes("UTF-8"));
        // Port 0, so each server gets its own free port and getUrl() reports it.
        return new AdServer(file.getPath(), 0);
    }

    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        // Robolectric's package manager then lists the package as installed, which is how the
        // loader sees it.
        shadowOf(app.getPackageManager()).installPackage(info);
    }
}
