/*
 * Keeps the current rewards config and the ids already handed over. The listener hears
 * onRewardAvailable when it is set, or a config arrives, while unclaimed rewards exist and the
 * brain allows "rewards"; open claims them all under the lock, then outside it gives each to the
 * listener and posts "rewards_open" and one "reward_claimed" per reward.
 */
package com.obrorio.android.rewards;

import com.obrorio.android.DataStore;
import com.obrorio.android.brain.Brain;
import com.obrorio.android.configuration.Configuration;
import com.obrorio.android.datamodel.DataModel;
import com.obrorio.android.event.Event;
import com.obrorio.android.factory.Tracker;
import com.obrorio.android.store.EventBus;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashSet;
import java.util.Set;

/**
 * The rewards that the config gives the player. The listener hears when some are there, and
 * opening them hands each one over once; the opening and each claim go on the bus, so the server
 * learns of them.
 */
public final class Rewards {
	public interface Listener {
		void onReward(String id, int amount);

		void onRewardAvailable();
	}

	private final DataModel.Options options;
	private final EventBus eventBus;
	private final Brain brain;
	/**
	 * Ids handed over; they outlive configure, so a new config repeating an id does not give that
	 * reward again, and rewards without an "id" all share the id "".
	 */
	private final Set<String> claimed = new HashSet<>();
	private volatile Listener listener;
	private RewardsConfig config;
	private JSONObject sharedSettings = new JSONObject();

	public Rewards(DataModel.Options options, DataStore dataStore, EventBus eventBus, Brain brain, Tracker tracker,
				   Event.Listener eventListener, Configuration config) {
		this.options = options;
		this.eventBus = eventBus;
		this.brain = brain;
	}

	public void setListener(Listener listener) {
		this.listener = listener;
		if (listener != null && isAvailable()) {
			listener.onRewardAvailable();
		}
	}

	public void configure(RewardsConfig rewardsConfig) {
		synchronized (this) {
			config = rewardsConfig;
		}
		Listener target = listener;
		if (target != null && isAvailable()) {
			target.onRewardAvailable();
		}
	}

	public synchronized void setSharedSettings(JSONObject sharedSettings) {
		this.sharedSettings = sharedSettings;
	}

	public synchronized boolean isAvailable() {
		return !unclaimed().isEmpty() && brain.allows("rewards");
	}

	private synchronized Set<JSONObject> unclaimed() {
		Set<JSONObject> rewards = new HashSet<>();
		JSONArray given = config == null ? new JSONArray() : config.getRewards();
		for (int i = 0; i < given.length(); i++) {
			if (!claimed.contains(given.optJSONObject(i).optString("id"))) {
				rewards.add(given.optJSONObject(i));
			}
		}
		return rewards;
	}

	public void open() {
		Set<JSONObject> rewards;
		synchronized (this) {
			// Claiming inside the lock means two calls to open at once cannot hand the same reward
			// over twice.
			rewards = isAvailable() ? unclaimed() : new HashSet<>();
			for (JSONObject reward : rewards) {
				claimed.add(reward.optString("id"));
			}
		}
		try {
			// Posted even when nothing was claimed, with count 0.
			eventBus.post("rewards_open", new JSONObject().put("count", rewards.size()));
			for (JSONObject reward : rewards) {
				// The listener is read again for each reward, so one set midway hears only the
				// rest.
				Listener target = listener;
				if (target != null) {
					target.onReward(reward.optString("id"), reward.optInt("amount"));
				}
				// The currency comes from the shared settings and the player from the data model's
				// current values.
				eventBus.post("reward_claimed", new JSONObject().put("reward_id", reward.optString("id"))
						.put("amount", reward.optInt("amount")).put("currency", sharedSettings.optString("currency"))
						.put("player", options.getValues()));
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
}
