package com.obrorio.android;

import com.github.kevinsawicki.http.HttpRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads the app's config for its key and sid from the server. A refusal leaves the config as it
 * was, and is logged.
 */
final class InitTask implements Runnable {
	private final Obrorio2 obrorio;

	InitTask(Obrorio2 obrorio) {
		this.obrorio = obrorio;
	}

	@Override
	public void run() {
		// The base address of the "default" source, with "/apps/{app id}/config" appended.
		String url = obrorio.configSnapshot.getSourceConfig(false).getEntry("default").optString("url")
				+ "/apps/" + obrorio.getAppId() + "/config";
		try {
			// With encoding on, the sid goes into the query string encoded.
			HttpRequest request = HttpRequest.get(url, true, "sid", obrorio.getSid());
			if (request.ok()) {
				// A body that is not a JSON object throws, and the catch below keeps the config as
				// it was.
				obrorio.config.setAppConfig(new JSONObject(request.body()));
			} else {
				obrorio.logger.warn("app config refused (" + request.code() + "), keeping the config as it is");
			}
		} catch (HttpRequest.HttpRequestException | JSONException e) {
			obrorio.logger.warn("app config not loaded, keeping the config as it is: " + e.getMessage());
		}
	}
}
