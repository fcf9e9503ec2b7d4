/*
 * Runs NativeAds the way an app would under Robolectric and prints every listener callback. It
 * starts the SDK against an AdServer read from examples/campaigns.json, asks the slot to fill and
 * then to load. Each answer callback releases one permit, and awaitAnswer takes one before the
 * next step, so fill and load run strictly one after the other. When the load returns ads, the
 * first one is put in a FrameLayout with a TextView, registered and clicked, and the activity that
 * the click started is printed. Teardown unregisters the view, releases NativeAds and then stops
 * the server, in that order.
 */
package examples;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.fhcore.common.sdk.SdkManager;
import com.jalsaro.core.api.Ad;
import com.jalsaro.core.api.AdError;
import com.jalsaro.core.api.AdListener;
import com.jalsaro.nativeads.api.NativeAds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import stubs.AdServer;

/**
 * Uses NativeAds as an app would, against the stand-in ad server, and prints what happens.
 * Run: mvn -q test -Dtest=NativeAdsExample
 */
@RunWith(RobolectricTestRunner.class)
public class NativeAdsExample {
    /**
     * Gets one permit per answer callback (onAdLoaded, onAdfilled or onLoadError); awaitAnswer
     * takes them one at a time.
     */
    private final Semaphore answers = new Semaphore(0);
    /**
     * Filled by onAdLoaded; only its first ad is used for the click step.
     */
    private final List<Ad> loaded = new ArrayList<>();

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AdServer server = new AdServer("examples/campaigns.json", 0);
        // Must run before NativeAds is built, so that the SDK already has its app id, server
        // address and background thread.
        SdkManager.init(app, "example-app", server.getUrl());

        NativeAds nativeAds = new NativeAds(app, "example-slot", NativeAds.CATEGORY_APP);
        nativeAds.setListener(new AdListener() {
            @Override
            public void onAdLoaded(List<Ad> ads) {
                for (Ad ad : ads) {
                    System.out.println("onAdLoaded: ad " + ad.getId() + " " + ad.getPackageName());
                }
                loaded.addAll(ads);
                answers.release();
            }

            @Override
            public void onAdfilled() {
                System.out.println("onAdfilled");
                answers.release();
            }

            @Override
            public void onLoadError(AdError error) {
                System.out.println("onLoadError: " + error.getCode() + " " + error.getMessage());
                answers.release();
            }

            @Override
            public void onAdClicked(Ad ad) {
                System.out.println("onAdClicked: ad " + ad.getId());
            }

            @Override
            public void onAdClickStart(Ad ad) {
                System.out.println("onAdClickStart: ad " + ad.getId());
            }

            @Override
            public void onAdClickEnd(Ad ad) {
                System.out.println("onAdClickEnd: ad " + ad.getId());
            }
        });

        nativeAds.fill();
        awaitAnswer();
        nativeAds.loadAd();
        awaitAnswer();

        if (!loaded.isEmpty()) {
            Ad ad = loaded.get(0);
            FrameLayout adView = new FrameLayout(app);
            TextView title = new TextView(app);
            title.setText(ad.getPackageName());
            adView.addView(title);
            nativeAds.registerView(ad, adView);

            // If the ad's views report clicks, the click records the store-page intent, which
            // getNextStartedActivity then returns; it returns null when no activity was started.
            title.performClick();
            Intent started = shadowOf(app).getNextStartedActivity();
            System.out.println("store page started: " + (started == null ? "none" : started.getDataString()));
        }

        nativeAds.unRegisterView();
        nativeAds.release();
        server.stop();
    }

    // Callbacks come on the SDK's thread, which saves the filled ads after onAdfilled: let it finish.
    private void awaitAnswer() throws InterruptedException {
        // The result is not checked: after 10 s with no answer the run goes on as if an answer had
        // come.
        answers.tryAcquire(10, TimeUnit.SECONDS);
        Semaphore idle = new Semaphore(0);
        // The SDK's executor runs on one thread, so this no-op runs only after everything queued
        // before it; once idle is released, that earlier work is done.
        SdkManager.getInstance().execute(idle::release);
        idle.tryAcquire(10, TimeUnit.SECONDS);
    }
}
