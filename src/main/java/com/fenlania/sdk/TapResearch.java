/*
 * Exposes the SDK to the app as a singleton. configure passes the token and the Activity's
 * Application to Services, and the availability checks and showSurvey read the current session
 * state's offers. Opening an offer queues an offer-clicks request and starts SurveyActivity with
 * the offer's address and placement. The action bar settings are kept here for SurveyActivity, and
 * closing the survey queues the shared rewards request and a new sessions request.
 */
package com.fenlania.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.fenlania.internal.PlacementsListenerManager;
import com.fenlania.internal.Services;
import com.fenlania.internal.SurveyListenerManager;
import com.fenlania.internal.network.RequestListener;
import com.fenlania.internal.network.SurveyResponseHandler;
import com.fenlania.internal.sync.OfferClicksRequest;
import com.fenlania.internal.sync.Request;
import com.fenlania.internal.sync.RewardsRequest;
import com.fenlania.internal.sync.SessionsRequest;
import com.fenlania.internal.sync.state.SessionState;
import com.fenlania.internal.util.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The survey SDK's face: configure it once with the app's api token, then ask for surveys.
 */
public final class TapResearch {
    private static final TapResearch instance = new TapResearch();
    /**
     * The same object is queued on every close, and RequestSender accepts it again only while it
     * is unsent or repeatable.
     */
    private final RewardsRequest rewardsRequest = new RewardsRequest(new RewardsListener());
    private volatile TapResearchOnRewardListener onRewardListener;
    private String actionBarText;
    /**
     * Null until set, and SurveyActivity then keeps the default look.
     */
    private Integer actionBarColor;
    private Integer actionBarTextColor;

    private TapResearch() {
    }

    /**
     * Keeps the Application rather than the Activity, and a second call changes nothing.
     */
    public static void configure(String apiToken, Activity activity) {
        Services.getInstance().configure(apiToken, activity.getApplication());
    }

    public static TapResearch getInstance() {
        return instance;
    }

    public boolean isSurveyAvailable() {
        // False until a sessions answer holds an offer with a survey.
        return Services.getInstance().getSessionState().isSurveyAvailable();
    }

    public boolean isSurveyAvailable(String placementIdentifier) {
        // An unknown placement gives a blank record, so this returns false instead of failing.
        return Services.getInstance().getSessionState().getOffer(placementIdentifier).isSurveyAvailable();
    }

    /**
     * Opens the survey of the first placement that has one.
     */
    public void showSurvey() {
        for (SessionState.OfferRecord offer : Services.getInstance().getSessionState().getOffers()) {
            if (offer.isSurveyAvailable()) {
                open(offer);
                return;
            }
        }
        Logger.logWarning("No survey is available");
    }

    public void showSurvey(String placementIdentifier) {
        SessionState.OfferRecord offer = Services.getInstance().getSessionState().getOffer(placementIdentifier);
        if (offer.isSurveyAvailable()) {
            open(offer);
        } else {
            Logger.logWarning("No survey is available for placement " + placementIdentifier);
        }
    }

    /**
     * Starts the screen from the application context, which requires FLAG_ACTIVITY_NEW_TASK
     * outside an Activity. getContext is null before configure, so configure must come first.
     */
    private void open(SessionState.OfferRecord offer) {
        // Queues the offer-clicks request before the screen starts.
        Services.getInstance().send(new OfferClicksRequest());
        Context context = Services.getInstance().getContext();
        context.startActivity(new Intent(context, SurveyActivity.class)
                .putExtra(SurveyActivity.EXTRA_URL, offer.getSurveyUrl())
                .putExtra(SurveyActivity.EXTRA_PLACEMENT, offer.getPlacementIdentifier())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /**
     * The survey screen was closed: ask the server for the rewards it earned, and for the session
     * as it is now; the listeners hear of the placements whose availability changed.
     */
    void onSurveyClosed() {
        Services.getInstance().send(rewardsRequest);
        // Queued behind the rewards request; both go out on the sender thread in queue order
        // unless one is blocked.
        Services.getInstance().send(new SessionsRequest(Services.getInstance().getSessionState().getOffers(), new SurveyResponseHandler(false)));
    }

    /**
     * Stored in Services and read by each request as its parameters are built, so it also reaches
     * requests already queued.
     */
    public void setUniqueUserIdentifier(String userIdentifier) {
        Services.getInstance().setUserIdentifier(userIdentifier);
    }

    public void setDebugMode(boolean debugMode) {
        Logger.setDebugMode(debugMode);
    }

    public void setActionBarText(String text) {
        actionBarText = text;
    }

    /**
     * The int is boxed, so null can mean unset.
     */
    public void setActionBarColor(int color) {
        actionBarColor = color;
    }

    public void setActionBarTextColor(int color) {
        actionBarTextColor = color;
    }

    String getActionBarText() {
        return actionBarText;
    }

    Integer getActionBarColor() {
        return actionBarColor;
    }

    Integer getActionBarTextColor() {
        return actionBarTextColor;
    }

    public void setOnRewardListener(TapResearchOnRewardListener listener) {
        onRewardListener = listener;
    }

    public void setSurveyListener(TapResearchSurveyListener listener) {
        SurveyListenerManager.getInstance().setListener(listener);
    }

    public void setPlacementsListener(TapResearchPlacementsListener listener) {
        PlacementsListenerManager.getInstance().setListener(listener);
    }

    /**
     * Hands each reward of the rewards answer to the reward listener. A null answer has none.
     */
    private static final class RewardsListener implements RequestListener {
        private static final long serialVersionUID = 5270164512279478364L;

        @Override
        public void onResponse(Request request, JSONObject response) {
            // A null answer gives an empty list. The listener is read once, so all rewards of one
            // answer go to the same listener, and none are delivered while it is unset.
            JSONArray rewards = response == null ? new JSONArray() : response.optJSONArray("rewards");
            TapResearchOnRewardListener listener = instance.onRewardListener;
            for (int i = 0; listener != null && i < rewards.length(); i++) {
                JSONObject reward = rewards.optJSONObject(i);
                // Reads each field with opt defaults: 0 for a missing number and an empty string
                // for missing text.
                listener.onDidReceiveReward(reward.optInt("reward_amount"), reward.optString("transaction_identifier"),
                        reward.optString("currency_name"), reward.optInt("payout_event"), reward.optString("offer_identifier"));
            }
        }

        @Override
        public void onError(Request request, Throwable throwable) {
            // The sender has logged the error; the rewards stay on the server for the next close.
        }
    }
}
