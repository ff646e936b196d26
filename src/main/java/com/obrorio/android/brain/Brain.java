/*
 * Keeps the last app/sid pair it asked about, so configure posts a decision request to the worker
 * only when that pair changes and tracking is not disabled. The answer's blocked list goes to
 * storage as JSON text. The listener then hears onReady, followed by the changes and the event
 * names. allows reads the stored text.
 */
package com.obrorio.android.brain;

import android.app.Activity;

import com.github.kevinsawicki.http.HttpRequest;
import com.obrorio.android.logging.Logger;
import com.obrorio.android.storage.Storage;
import com.obrorio.android.util.Worker;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks the server for its decisions on the app and sid, once per app and sid while tracking is
 * on: config changes, the events they touch, and the events it blocks (kept in storage).
 */
public final class Brain {
	public interface Listener {
		void onReady();

		void onUpdate(JSONObject changes, List eventNames);
	}

	private final Logger logger = Logger.getLogger().forOwner(this);
	private final Storage storage;
	private volatile Listener listener;
	private String decidedFor;

	public Brain(Activity activity, Storage storage) {
		this.storage = storage;
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	public void configure(final JSONObject brainConfig, JSONObject trackingConfig) {
		String key = brainConfig.optString("app_id") + "/" + brainConfig.optString("sid");
		synchronized (this) {
			// Tracking counts as enabled when its config lacks "enabled". The key is recorded
			// before the request, so a failed request is not retried for the same pair.
			if (!trackingConfig.optBoolean("enabled", true) || key.equals(decidedFor)) {
				return;
			}
			decidedFor = key;
		}
		Worker.getInstance().post(() -> decide(brainConfig));
	}

	private void decide(JSONObject config) {
		try {
			HttpRequest request = HttpRequest.get(config.optString("url") + "/apps/" + config.optString("app_id") + "/decisions", true,
					"sid", config.optString("sid"), "config_hash", config.optString("config_hash"), "revision", config.optInt("revision"));
			if (!request.ok()) {
				logger.warn("no decisions: " + request.code());
				return;
			}
			JSONObject decisions = new JSONObject(request.body());
			JSONArray blocked = decisions.optJSONArray("blocked");
			// With no "blocked" array, the stored list becomes "[]", which clears any earlier one.
			storage.put("brain.blocked", blocked == null ? "[]" : blocked.toString());
			List<String> events = new ArrayList<>();
			JSONArray names = decisions.optJSONArray("events");
			for (int i = 0; names != null && i < names.length(); i++) {
				events.add(names.getString(i));
			}
			// Read once into a local, so a listener swapped meanwhile doesn't get only half of the
			// calls.
			Listener target = listener;
			if (target != null) {
				target.onReady();
				target.onUpdate(decisions.optJSONObject("changes"), events);
			}
		} catch (HttpRequest.HttpRequestException | JSONException e) {
			logger.warn("no decisions: " + e.getMessage());
		}
	}

	public boolean allows(String eventName) {
		String blocked = storage.get("brain.blocked");
		// When nothing is stored yet, every event is allowed. Otherwise the name must not appear
		// quoted in the stored text, so "bonus" in ["bonus"] is blocked.
		return blocked == null || !blocked.contains("\"" + eventName + "\"");
	}
}
