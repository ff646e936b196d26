package com.obrorio.android.datamodel;

import com.obrorio.android.configuration.ConfigJson;
import com.obrorio.android.tracking.Session;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the SDK knows of the app and player: the shared settings, the data model's "defaults",
 * the device info and the session. The Options object shares it with the parts given it.
 */
public final class DataModel {
	public static final class Options {
		/**
		 * The values object is only ever replaced, never changed in place, so readers can take it
		 * without a lock.
		 */
		private volatile JSONObject values = new JSONObject();

		public JSONObject getValues() {
			return values;
		}
	}

	private Options options;
	private JSONObject deviceInfo = new JSONObject();

	public void setOptions(Options options) {
		this.options = options;
	}

	public synchronized void setDeviceInfo(JSONObject deviceInfo) {
		this.deviceInfo = deviceInfo;
		// setOptions has to come first; options is read here without a check.
		options.values = withDevice(options.values);
	}

	public synchronized void configure(Session session, JSONObject dataModelConfig, JSONObject sharedSettings) {
		try {
			// Later layers win on equal keys: shared settings, then the data model's defaults,
			// then app_id and sid, then device.
			ConfigJson values = new ConfigJson(sharedSettings.toString());
			JSONObject defaults = dataModelConfig.optJSONObject("defaults");
			if (defaults != null) {
				values.merge(defaults);
			}
			options.values = withDevice(values.put("app_id", session.getAppId()).put("sid", session.getSid()));
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	private JSONObject withDevice(JSONObject values) {
		try {
			// Copies the values so the object that readers already hold never changes.
			return new JSONObject(values.toString()).put("device", deviceInfo);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
