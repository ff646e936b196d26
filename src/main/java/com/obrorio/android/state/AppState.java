package com.obrorio.android.state;

import com.obrorio.android.logging.Logger;

import org.json.JSONObject;

/**
 * The app-wide state that the config gives ("app_state"); each change of it is logged.
 */
public final class AppState {
	private final Logger logger = Logger.getLogger().forOwner(this);
	private volatile JSONObject values = new JSONObject();

	public void configure(JSONObject config) {
		// Compares text, so the same content in a new object isn't logged. The values are replaced
		// either way.
		if (!config.toString().equals(values.toString())) {
			logger.debug("app state " + config);
		}
		values = config;
	}
}
