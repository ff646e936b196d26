package com.obrorio.android.factory;

import com.obrorio.android.DataStore;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Makes a tracking record of what happened and hands it to the data store.
 */
public final class Tracker {
	private final DataStore dataStore;

	public Tracker(DataStore dataStore) {
		this.dataStore = dataStore;
	}

	public void track(String type, JSONObject data) {
		try {
			// Copies the data so the caller's object isn't changed. "type" and "time"
			// (milliseconds since the epoch) override those keys in it.
			dataStore.add(new JSONObject(data.toString()).put("type", type).put("time", System.currentTimeMillis()));
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
