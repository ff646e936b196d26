package com.obrorio.android.broker;

import android.app.Activity;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Hands each tracking record to the source broker as it comes.
 */
public final class EventStore {
	private final SourceBroker sourceBroker;

	public EventStore(Activity activity, SourceBroker sourceBroker) {
		this.sourceBroker = sourceBroker;
	}

	/**
	 * The event store has no setting of its own: records are not held back.
	 */
	public void configure(JSONObject config) {
	}

	public void add(JSONObject record) {
		// Each record goes out on its own, as a one-element array; records are never batched here.
		sourceBroker.send(new JSONArray().put(record));
	}
}
