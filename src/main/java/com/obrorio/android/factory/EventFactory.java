/*
 * Builds each event's typed config from its JSON, keeping the offers in order but dropping those
 * whose ad network has no adapter set yet; a config made before setAdColony or setHyprMx leaves
 * that network's offers out.
 */
package com.obrorio.android.factory;

import android.app.Activity;

import com.obrorio.android.adcolony.AdColonyAdapter;
import com.obrorio.android.broker.EventStore;
import com.obrorio.android.event.EventConfig;
import com.obrorio.android.hyprmx.HyprMxAdapter;
import com.obrorio.android.rewards.RewardsConfig;
import com.obrorio.android.store.EventBus;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Makes the typed config of an event. An offer shown through an ad network ("network":
 * "adcolony" or "hyprmx") is left out when that network's SDK is missing.
 */
public final class EventFactory {
	private volatile AdColonyAdapter adColony;
	private volatile HyprMxAdapter hyprMx;

	public EventFactory(Activity activity, EventBus eventBus, EventStore eventStore) {
	}

	public void setAdColony(AdColonyAdapter adColony) {
		this.adColony = adColony;
	}

	public void setHyprMx(HyprMxAdapter hyprMx) {
		this.hyprMx = hyprMx;
	}

	public EventConfig createConfig(String name, JSONObject json) {
		JSONArray offers = new JSONArray();
		JSONArray given = json == null ? null : json.optJSONArray("offers");
		// A null json, or one without "offers", gives an empty offer list.
		for (int i = 0; given != null && i < given.length(); i++) {
			String network = given.optJSONObject(i).optString("network");
			// An offer without "network" reads as "" and is kept: with only hyprMx set, offers for
			// adcolony, for hyprmx and for no network keep the last two.
			if (!(network.equals("adcolony") && adColony == null) && !(network.equals("hyprmx") && hyprMx == null)) {
				offers.put(given.optJSONObject(i));
			}
		}
		return "rewards".equals(name) ? new RewardsConfig(json, offers) : new EventConfig(json, offers);
	}
}
