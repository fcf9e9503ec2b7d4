package com.jalsaro.nativeads.view;

import android.view.View;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Property Container for views.
 */
public final class ViewRefs {

    /**
     * Weak reference to parent view.
     */
    private WeakReference<View> view;

    /**
     * List of weak references to sub views.
     */
    private List<WeakReference<View>> viewList;

    private WeakReference<View> getView() {
        return this.view;
    }

    public final void setView(WeakReference<View> view) {
        this.view = view;
    }

    /**
     * The list may be null if never set, and each reference's get() may return null once its view
     * is collected.
     */
    public final List<WeakReference<View>> getViewList() {
        return this.viewList;
    }

    public final void setViewList(List<WeakReference<View>> viewList) {
        this.viewList = viewList;
    }
}
