package com.obrorio.android.configuration;

import org.json.JSONObject;

/**
 * The servers that tracking goes to, by name. A reset one comes from a full refresh.
 */
public final class SourceConfig {
	private final JSONObject sources;
	private final boolean reset;

	public SourceConfig(JSONObject sources, boolean reset) {
		this.sources = sources;
		this.reset = reset;
	}

	public JSONObject getEntry(String name) {
		JSONObject entry = sources.optJSONObject(name);
		// A missing or non-object entry gives an empty object, never null.
		return entry == null ? new JSONObject() : entry;
	}

	public boolean isReset() {
		return reset;
	}
}
