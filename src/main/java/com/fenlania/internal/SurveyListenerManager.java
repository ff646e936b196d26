/*
 * Keeps the single survey listener in a process-wide singleton, read by SurveyActivity when the
 * survey screen opens and closes. The field is volatile, so a listener set on any thread is seen
 * there.
 */
package com.fenlania.internal;

import com.fenlania.sdk.TapResearchSurveyListener;

/**
 * Holds the survey listener set through TapResearch.setSurveyListener.
 */
public final class SurveyListenerManager {
    private static final SurveyListenerManager instance = new SurveyListenerManager();
    private volatile TapResearchSurveyListener listener;

    public static SurveyListenerManager getInstance() {
        return instance;
    }

    public TapResearchSurveyListener getListener() {
        return listener;
    }

    public void setListener(TapResearchSurveyListener listener) {
        this.listener = listener;
    }
}
