/*
 * Guards the AdColony SDK behind a started flag and a ready flag. Configuring happens once, after
 * start, and only for a config with "app_id"; the listener hears it right after.
 */
package com.obrorio.android.adcolony;

import android.app.Activity;

import com.adcolony.sdk.AdColony;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Drives the AdColony SDK where the app has it: configures it once started and given an "app_id"
 * (and its "zones"), and passes on resume, pause and the user's custom id.
 */
public final class AdColonyAdapter {
	public interface Listener {
		void onReady(AdColonyAdapter adapter);
	}

	private final Activity activity;
	private Listener listener;
	private boolean started;
	private boolean ready;

	public AdColonyAdapter(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Checks by loading the SDK class by name, so a missing SDK gives false instead of an error.
	 */
	public boolean isAvailable() {
		try {
			Class.forName("com.adcolony.sdk.AdColony");
			return true;
		} catch (ClassNotFoundException e) {
			return false;
		}
	}

	public synchronized void setListener(Listener listener) {
		this.listener = listener;
	}

	public synchronized void start(JSONObject config) {
		started = true;
		configure(config);
	}

	public synchronized void configure(JSONObject config) {
		// A config without "app_id" leaves the adapter not ready, so a later configure call can
		// still set it up; once ready, further configs are ignored.
		if (started && !ready && config.has("app_id")) {
			JSONArray zones = config.optJSONArray("zones");
			// When there is no "zones" array, the zone list is empty.
			String[] zoneIds = new String[zones == null ? 0 : zones.length()];
			for (int i = 0; i < zoneIds.length; i++) {
				zoneIds[i] = zones.optString(i);
			}
			AdColony.configure(activity, config.optString("app_id"), zoneIds);
			ready = true;
			if (listener != null) {
				listener.onReady(this);
			}
		}
	}

	public void resume(Activity activity) {
		AdColony.resume(activity);
	}

	public void pause() {
		AdColony.pause();
	}

	public void setUserCustomId(String customId) {
		AdColony.setCustomId(customId);
	}
}
