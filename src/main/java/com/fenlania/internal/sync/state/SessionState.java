/*
 * Parses a server answer into a snapshot. An answer gives status 1, the id, an expiry computed
 * from ttl seconds, and one OfferRecord per entry of the offers array. A null answer gives status
 * 0 with no id, no expiry and no offers. A lookup by placement returns a blank record instead of
 * null.
 */
package com.fenlania.internal.sync.state;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A server answer's state: its id, how long it holds, and the offers of each placement. Built from
 * null it is the state before the server has answered (status 0).
 */
public class SessionState {
    private final int status;
    private final String identifier;
    /**
     * Milliseconds since the epoch, where 0 means no expiry.
     */
    private final long expiresAt;
    private final List<OfferRecord> offers = new ArrayList<OfferRecord>();

    public SessionState(JSONObject payload) {
        status = payload == null ? 0 : 1;
        identifier = payload == null ? null : payload.optString("id", null);
        // ttl is in seconds: a ttl of 300 received at time t gives t + 300000. Without a ttl key
        // the expiry stays 0.
        expiresAt = payload == null || !payload.has("ttl") ? 0 : System.currentTimeMillis() + payload.optLong("ttl") * 1000;
        JSONArray list = payload == null ? null : payload.optJSONArray("offers");
        // A missing offers array leaves the list empty, and a non-object entry becomes a blank
        // record because optJSONObject gives null.
        for (int i = 0; list != null && i < list.length(); i++) {
            offers.add(new OfferRecord(list.optJSONObject(i)));
        }
    }

    public int getStatus() {
        return status;
    }

    public String getIdentifier() {
        return identifier;
    }

    public boolean isExpired() {
        // A state without expiry never expires; any other state expires only once the clock is
        // past expiresAt.
        return expiresAt != 0 && System.currentTimeMillis() > expiresAt;
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<OfferRecord> getOffers() {
        return offers;
    }

    /**
     * An unknown placement reads as an offer with no survey.
     */
    public OfferRecord getOffer(String placementIdentifier) {
        // The first record with an equal placement id wins. TextUtils.equals treats two nulls as
        // equal, so a null placement matches a record that has none.
        for (OfferRecord offer : offers) {
            if (TextUtils.equals(offer.getPlacementIdentifier(), placementIdentifier)) {
                return offer;
            }
        }
        return new OfferRecord(null);
    }

    public boolean isSurveyAvailable() {
        // False for the empty state, and true as soon as any offer has a survey.
        for (OfferRecord offer : offers) {
            if (offer.isSurveyAvailable()) {
                return true;
            }
        }
        return false;
    }

    public static class OfferRecord {
        private final String placementIdentifier;
        private final boolean surveyAvailable;
        private final int offerReason;
        private final String reasonComment;
        private final String surveyUrl;

        /**
         * A null offer is read as an empty object, which gives null strings, false and 0.
         */
        OfferRecord(JSONObject offer) {
            JSONObject json = offer == null ? new JSONObject() : offer;
            placementIdentifier = json.optString("placement_identifier", null);
            surveyAvailable = json.optBoolean("has_offer");
            offerReason = json.optInt("offer_reason");
            reasonComment = json.optString("reason_comment", null);
            surveyUrl = json.optString("survey_url", null);
        }

        public String getPlacementIdentifier() {
            return placementIdentifier;
        }

        public boolean isSurveyAvailable() {
            return surveyAvailable;
        }

        public int getOfferReason() {
            return offerReason;
        }

        public String getReasonComment() {
            return reasonComment;
        }

        public String getSurveyUrl() {
            return surveyUrl;
        }
    }
}
