package com.obrorio.android;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * What the config tells the game about an event's touchpoint, as text.
 */
public class TouchpointInfo {
	private final Map<String, String> map = new HashMap<>();

	TouchpointInfo(JSONObject touchpoint) {
		for (Iterator<String> keys = touchpoint.keys(); keys.hasNext(); ) {
			String key = keys.next();
			// Every value becomes text: 3 becomes "3", and a nested object becomes its JSON text.
			map.put(key, touchpoint.optString(key));
		}
	}

	public Map<String, String> getMap() {
		// Returns the map itself, not a copy.
		return map;
	}

	@Override
	public String toString() {
		return map.toString();
	}
}
