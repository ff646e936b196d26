package com.obrorio.android.configuration;

import com.obrorio.android.tracking.Session;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A whole config document and the session that goes with it.
 */
public class ConfigData {
	private final JSONObject json;
	private final Session session;

	public ConfigData(JSONObject json, Session session) {
		this.json = json;
		this.session = session;
	}

	public ConfigJson toJson() throws JSONException {
		// Built from the text, so merging into the result leaves this document unchanged.
		return new ConfigJson(json.toString());
	}

	/**
	 * A section of the document; empty when it has none.
	 */
	public JSONObject getSection(String name) {
		JSONObject section = json.optJSONObject(name);
		// A missing section gives a new empty object each time; puts on it never reach the
		// document.
		return section == null ? new JSONObject() : section;
	}

	public Session getSession() {
		return session;
	}
}
