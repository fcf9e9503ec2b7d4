/*
 * Process-wide map from slot id to that slot's listener and install-callback flag; an entry is
 * created the first time either is set. Both setters lock the tracker, which also guards the
 * HashMap itself.
 */
package com.jalsaro.core.tracking;

import com.jalsaro.core.api.AdListener;

import java.util.HashMap;
import java.util.Map;

//Keeps the listener and the install callback flag of each slot
public final class AdTracker {
    private static final AdTracker INSTANCE = new AdTracker();

    private final Map<String, SlotEntry> slots = new HashMap<>();

    public static AdTracker getInstance() {
        return INSTANCE;
    }

    public synchronized void setListener(String slotId, AdListener listener) {
        getSlot(slotId).listener = listener;
    }

    public synchronized void setInstallCallBack(String slotId, boolean enabled) {
        getSlot(slotId).installCallBack = enabled;
    }

    /**
     * Callers must hold the tracker's lock, since the HashMap is not thread-safe.
     */
    private SlotEntry getSlot(String slotId) {
        SlotEntry entry = slots.get(slotId);
        if (entry == null) {
            entry = new SlotEntry();
            slots.put(slotId, entry);
        }
        return entry;
    }

    private static final class SlotEntry {
        private AdListener listener;
        private boolean installCallBack;
    }
}
