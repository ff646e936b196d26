package com.fenlania.sdk;

/**
 * An interface for listening to placement events.
 */
public interface TapResearchPlacementsListener {

    /**
     * This event will fire when a survey has been detected by the SDK for the Placement.
     *
     * @param placementName name of the placement that has a survey available.
     */
    void onSurveyAvailable(String placementName);

    /**
     * This event will fire when a survey has not been detected by the SDK for the Placement.
     *
     * @param placementName name of the placement that does not have a survey available.
     */
    void onSurveyNotAvailable(String placementName);

    /**
     * This event will fire when a survey has been opened to the user.
     *
     * @param placementName name of the placement that has been opened.
     */
    void onSurveyModalOpened(String placementName);

    /**
     * This event will fire when a survey has been closed to the user.
     *
     * @param placementName name of the placement that has been closed.
     */
    void onSurveyModalClosed(String placementName);
}
