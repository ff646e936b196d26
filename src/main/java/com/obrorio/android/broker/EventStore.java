package com.obrorio.android.broker;

import android.app.Activity;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Gathers tracking records into batches ("batch_size" of the event store config, 1 unless set)
 * and hands each full batch to the source broker.
 */
public final class EventStore {
	private final SourceBroker sourceBroker;
	private JSONArray pending = new JSONArray();
	private int batchSize = 1;

	public EventStore(Activity activity, SourceBroker sourceBroker) {
		this.sourceBroker = sourceBroker;
	}

	public synchronized void configure(JSONObject config) {
		batchSize = Math.max(1, config.optInt("batch_size", 1));
	}

	public void add(JSONObject record) {
		JSONArray batch;
		synchronized (this) {
			pending.put(record);
			if (pending.length() < batchSize) {
				return;
			}
			batch = pending;
			pending = new JSONArray();
		}
		sourceBroker.send(batch);
	}
}
