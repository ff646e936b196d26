package com.obrorio.android;

import com.obrorio.android.broker.EventStore;

import org.json.JSONObject;

/**
 * Stores each tracking record in the event store.
 */
public final class DataStore {
	private final EventStore eventStore;

	public DataStore(EventStore eventStore) {
		this.eventStore = eventStore;
	}

	public void add(JSONObject record) {
		// Each record goes on to the store as soon as it is added.
		eventStore.add(record);
	}
}
