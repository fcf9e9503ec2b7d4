/*
 * Turns registered views into click targets for an ad: each click view gets a listener that logs,
 * tells the AdListener and opens the ad's store page. Views are held through weak references, so a
 * handler never keeps them alive. Every registration goes both into the handler's own list and
 * into one static list shared by all handlers, both guarded by the static list's lock.
 * unregisterView clears the click listeners of this handler's views, and reset clears those of
 * every handler.
 */
package com.jalsaro.nativeads.ads;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.fhcore.common.utils.LogUtils;
import com.jalsaro.core.api.Ad;
import com.jalsaro.core.api.AdListener;
import com.jalsaro.nativeads.view.ViewRefs;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

//Reports clicks on the views that show ads and opens the ad's app page
public class ViewHandler {
    private static final String TAG = ViewHandler.class.getSimpleName();

    //Views registered by every handler, so reset() can drop them all
    private static final List<ViewRefs> registered = new ArrayList<>();

    private final List<ViewRefs> viewRefs = new ArrayList<>();
    private String placementId;
    private Context context;
    private AdListener listener;

    public ViewHandler(String placementId, Context context) {
        this.placementId = placementId;
        this.context = context;
    }

    public final void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    /**
     * The click views report the click; with no list the view itself does.
     */
    public final void registerView(final Ad ad, View view, List<View> clickViews) {
        ViewRefs refs = new ViewRefs();
        refs.setView(new WeakReference<>(view));
        List<WeakReference<View>> clickRefs = new ArrayList<>();
        // A null list means the main view reports clicks, and an empty list means no view does.
        // setOnClickListener replaces any listener the view already had.
        for (View clickView : clickViews != null ? clickViews : Collections.singletonList(view)) {
            clickView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onAdClick(ad);
                }
            });
            clickRefs.add(new WeakReference<>(clickView));
        }
        refs.setViewList(clickRefs);
        synchronized (registered) {
            viewRefs.add(refs);
            registered.add(refs);
        }
    }

    public final void unregisterView() {
        synchronized (registered) {
            // Views that have already been garbage-collected are skipped; only live click views
            // lose their listener.
            for (ViewRefs refs : viewRefs) {
                release(refs);
            }
            registered.removeAll(viewRefs);
            viewRefs.clear();
        }
    }

    //Drops every view registered so far
    public static void reset() {
        synchronized (registered) {
            for (ViewRefs refs : registered) {
                release(refs);
            }
            registered.clear();
        }
    }

    private static void release(ViewRefs refs) {
        // Only click views are cleared; the main view keeps its listener unless it was itself a
        // click view.
        for (WeakReference<View> ref : refs.getViewList()) {
            View view = ref.get();
            if (view != null) {
                view.setOnClickListener(null);
            }
        }
    }

    private void onAdClick(Ad ad) {
        LogUtils.debug(TAG, "click on ad " + ad.getId() + " of " + placementId);
        // The listener is read at click time, so a listener set after registerView still hears the
        // click.
        if (listener != null) {
            listener.onAdClicked(ad);
            listener.onAdClickStart(ad);
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + ad.getPackageName()));
            // Needed because the context may not be an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            // DO NOTHING
        }
        // onAdClickEnd is called even when no activity could be started, since the catch above
        // swallows that failure.
        if (listener != null) {
            listener.onAdClickEnd(ad);
        }
    }
}
