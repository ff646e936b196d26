package com.obrorio.android;

import com.obrorio.android.broker.EventStore;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Numbers each tracking record, so that the server can tell a resent one, and stores it.
 */
public final class DataStore {
	private final EventStore eventStore;
	private long sequence = 0;

	public DataStore(EventStore eventStore) {
		this.eventStore = eventStore;
	}

	public synchronized void add(JSONObject record) {
		try {
			eventStore.add(record.put("seq", ++sequence));
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
