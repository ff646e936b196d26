/*
 * Turns a session JSON response into a new SessionState and tells the survey and placement
 * listeners about availability, then stores the new state in Services. Without forceNotify,
 * listeners hear only of changes from the stored state. With it, every current availability is
 * reported and Services is told the session state was updated. Errors are ignored.
 */
package com.fenlania.internal.network;

import com.fenlania.internal.PlacementsListenerManager;
import com.fenlania.internal.Services;
import com.fenlania.internal.SurveyListenerManager;
import com.fenlania.internal.sync.Request;
import com.fenlania.internal.sync.state.SessionState;
import com.fenlania.internal.util.Logger;
import com.fenlania.sdk.TapResearchPlacementsListener;
import com.fenlania.sdk.TapResearchSurveyListener;

import org.json.JSONObject;

public class SurveyResponseHandler implements RequestListener {
    private static final long serialVersionUID = 2873668375631498354L;
    private final boolean forceNotify;

    public SurveyResponseHandler(boolean forceNotify) {
        this.forceNotify = forceNotify;
    }

    @Override
    public void onError(Request request, Throwable throwable) {

    }

    @Override
    public void onResponse(Request request, JSONObject response) {
        if (response != null) {
            TapResearchSurveyListener surveyListener = SurveyListenerManager.getInstance().getListener();
            TapResearchPlacementsListener placementsListener = PlacementsListenerManager.getInstance().getListener();

            SessionState oldState = Services.getInstance().getSessionState();
            SessionState newState = new SessionState(response);
            // Without forceNotify, matching overall availability notifies nothing. For example,
            // stored true and new false calls onSurveyNotAvailable, while true and true stays
            // silent.
            if (surveyListener != null && (this.forceNotify || oldState.isSurveyAvailable() != newState.isSurveyAvailable())) {
                if (newState.isSurveyAvailable()) {
                    surveyListener.onSurveyAvailable();
                } else {
                    Logger.logInfo("No avilable survyes - " + response.toString());
                    surveyListener.onSurveyNotAvailable();
                }
            }
            if(placementsListener != null){
                for(SessionState.OfferRecord newOfferRecord : newState.getOffers()) {
                    // Each new offer is matched to the stored offer with the same placement
                    // identifier; offers present only in the stored state are never reported.
                    SessionState.OfferRecord oldOfferRecord = oldState.getOffer(newOfferRecord.getPlacementIdentifier());
                    if(this.forceNotify || oldOfferRecord.isSurveyAvailable() != newOfferRecord.isSurveyAvailable()){
                        if(newOfferRecord.isSurveyAvailable()){
                            placementsListener.onSurveyAvailable(newOfferRecord.getPlacementIdentifier());
                        }
                        else{
                            placementsListener.onSurveyNotAvailable(newOfferRecord.getPlacementIdentifier());
                        }
                    }
                }
            }

            // The state is replaced only after all callbacks, so a listener reading the Services
            // session state during a callback sees the previous one.
            Services.getInstance().setSessionState(newState);
            if (this.forceNotify) {
                Services.getInstance().onSessionStateUpdated();
            }
        } else {
            Logger.logTaggedError("TRLogTag", "Empty response");
        }
    }
}
