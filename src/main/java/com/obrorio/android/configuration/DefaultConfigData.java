package com.obrorio.android.configuration;

import com.obrorio.android.tracking.Session;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The config that holds before the app's own arrives. The server's address is the setting
 * "obrorio.server" (a system property), else the built-in one.
 */
public final class DefaultConfigData extends ConfigData {

	public DefaultConfigData() {
		// The defaults carry a session of their own, built with no cache store.
		super(defaults(), new Session(null));
	}

	private static JSONObject defaults() {
		try {
			// Tracking is on and no event has a config until the app's own config arrives.
			return new JSONObject()
					.put("sources", new JSONObject().put("default", new JSONObject()
							.put("url", System.getProperty("obrorio.server", "https://api.obrorio.example"))))
					.put("tracking", new JSONObject().put("enabled", true))
					.put("events", new JSONObject());
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
}
