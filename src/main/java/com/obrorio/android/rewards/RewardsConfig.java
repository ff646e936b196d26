package com.obrorio.android.rewards;

import com.obrorio.android.event.EventConfig;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The "rewards" event's config: the rewards (id and amount) that the player can claim.
 */
public final class RewardsConfig extends EventConfig {

	public RewardsConfig(JSONObject json, JSONArray offers) {
		super(json, offers);
	}

	public JSONArray getRewards() {
		JSONArray rewards = getJson().optJSONArray("rewards");
		// A missing or non-array "rewards" gives no rewards rather than null.
		return rewards == null ? new JSONArray() : rewards;
	}
}
