package com.obrorio.android.counters;

import com.obrorio.android.configuration.Configuration;
import com.obrorio.android.storage.Storage;

import org.json.JSONArray;

import java.util.HashSet;
import java.util.Set;

/**
 * How often each counted event has fired, kept in storage across starts.
 */
public final class Counters {
	private final Storage storage;
	private final Set<String> counted = new HashSet<>();

	public Counters(Configuration config, Storage storage) {
		this.storage = storage;
	}

	public synchronized void configure(JSONArray countedEvents) {
		// The set is replaced whole. Events dropped from it stop counting, but their stored counts
		// stay.
		counted.clear();
		for (int i = 0; i < countedEvents.length(); i++) {
			counted.add(countedEvents.optString(i));
		}
	}

	/**
	 * Counts one more fire of the event and gives the count; 0 for an event that isn't counted.
	 */
	public synchronized int increment(String name) {
		if (!counted.contains(name)) {
			return 0;
		}
		String kept = storage.get("count." + name);
		// Counts are kept as decimal text; the first fire gives 1. A stored value that isn't a
		// number throws here.
		int count = (kept == null ? 0 : Integer.parseInt(kept)) + 1;
		storage.put("count." + name, Integer.toString(count));
		return count;
	}
}
