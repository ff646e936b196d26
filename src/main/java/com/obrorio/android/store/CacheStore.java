/*
 * Loads every preference into memory as text at construction, serves reads and writes from that
 * map, and on flush replaces the whole preference file with the map and commits it synchronously.
 */
package com.obrorio.android.store;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

/**
 * Text values kept in memory and written to the app's preferences on flush. Once closed it keeps
 * no more writes.
 */
public final class CacheStore {
	private final SharedPreferences prefs;
	private final Map<String, String> values = new HashMap<>();
	private boolean closed;

	public CacheStore(Activity activity) {
		prefs = activity.getSharedPreferences("obrorio_cache", Context.MODE_PRIVATE);
		for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
			// Non-string preferences become their String.valueOf text, e.g. an int 3 becomes "3".
			values.put(entry.getKey(), String.valueOf(entry.getValue()));
		}
	}

	public synchronized String get(String key) {
		return values.get(key);
	}

	public synchronized void put(String key, String value) {
		if (!closed) {
			values.put(key, value);
		}
	}

	public synchronized void flush() {
		SharedPreferences.Editor editor = prefs.edit().clear();
		for (Map.Entry<String, String> entry : values.entrySet()) {
			editor.putString(entry.getKey(), entry.getValue());
		}
		editor.commit();
	}

	public synchronized void close() {
		// Reads and flush still work after this; only put stops.
		closed = true;
	}
}
