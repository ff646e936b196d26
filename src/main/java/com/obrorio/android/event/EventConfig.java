package com.obrorio.android.event;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An event's config: its offers (each with a flow id), its touchpoint info, and whether it is
 * created as soon as the config arrives.
 */
public class EventConfig {
	private final JSONObject json;
	private final JSONArray offers;

	public EventConfig(JSONObject json, JSONArray offers) {
		// A null json reads as empty: preload false, touchpoint null.
		this.json = json == null ? new JSONObject() : json;
		this.offers = offers;
	}

	public boolean isPreload() {
		// A missing or non-boolean "preload" gives false.
		return json.optBoolean("preload");
	}

	public JSONArray getOffers() {
		return offers;
	}

	public JSONObject getTouchpoint() {
		return json.optJSONObject("touchpoint");
	}

	protected JSONObject getJson() {
		return json;
	}
}
