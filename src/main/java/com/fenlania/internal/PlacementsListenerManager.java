/*
 * Keeps the single placements listener in a process-wide singleton. The field is volatile, so a
 * listener set on one thread is seen where SurveyActivity reads it on open and close.
 */
package com.fenlania.internal;

import com.fenlania.sdk.TapResearchPlacementsListener;

/**
 * Holds the placements listener set through TapResearch.setPlacementsListener.
 */
public final class PlacementsListenerManager {
    private static final PlacementsListenerManager instance = new PlacementsListenerManager();
    private volatile TapResearchPlacementsListener listener;

    public static PlacementsListenerManager getInstance() {
        return instance;
    }

    public TapResearchPlacementsListener getListener() {
        return listener;
    }

    public void setListener(TapResearchPlacementsListener listener) {
        this.listener = listener;
    }
}
