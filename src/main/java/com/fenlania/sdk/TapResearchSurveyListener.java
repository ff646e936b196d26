package com.fenlania.sdk;

/**
 * An interface for listening to survey events.
 */
public interface TapResearchSurveyListener {

    void onSurveyAvailable();

    void onSurveyNotAvailable();

    /**
     * Called when the survey screen is created; the closed call comes when it is destroyed.
     */
    void onSurveyModalOpened();

    void onSurveyModalClosed();
}
