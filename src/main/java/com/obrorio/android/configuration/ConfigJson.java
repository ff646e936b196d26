package com.obrorio.android.configuration;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * A config document that changes can be merged into: objects merge key by key, other values are
 * replaced.
 */
public final class ConfigJson extends JSONObject {

	public ConfigJson(String json) throws JSONException {
		super(json);
	}

	public void merge(JSONObject changes) throws JSONException {
		merge(this, changes);
	}

	private static void merge(JSONObject target, JSONObject changes) throws JSONException {
		for (Iterator<String> keys = changes.keys(); keys.hasNext(); ) {
			String key = keys.next();
			Object value = changes.get(key);
			// Objects are merged only when both sides hold one. {"a":{"x":1,"y":2}} merged with
			// {"a":{"y":3}} gives {"a":{"x":1,"y":3}}.
			if (value instanceof JSONObject && target.optJSONObject(key) != null) {
				merge(target.getJSONObject(key), (JSONObject) value);
			} else {
				// Arrays, plain values, and objects over a non-object value replace the old value
				// whole.
				target.put(key, value);
			}
		}
	}
}
