package com.obrorio.android.storage;

import com.obrorio.android.store.CacheStore;
import com.obrorio.android.store.EventBus;

import org.json.JSONObject;

/**
 * The SDK's own values (counts, the brain's decisions) in the cache store, kept apart per source:
 * the "name" of the default source entry, "default" unless set.
 */
public final class Storage {
	private final CacheStore cacheStore;
	private volatile String prefix = "storage.default.";

	public Storage(EventBus eventBus, CacheStore cacheStore) {
		this.cacheStore = cacheStore;
	}

	public void configure(JSONObject sourceEntry, JSONObject sharedSettings) {
		// A source named "eu" keeps counts under "storage.eu.count.<event>". Changing the name
		// switches to other keys; the old values stay but aren't read.
		prefix = "storage." + sourceEntry.optString("name", "default") + ".";
	}

	public String get(String key) {
		return cacheStore.get(prefix + key);
	}

	public void put(String key, String value) {
		cacheStore.put(prefix + key, value);
	}
}
