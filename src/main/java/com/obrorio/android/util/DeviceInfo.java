/*
 * Collects device and app facts into one JSON object; toJson hands out that same object, so values
 * put later show in it.
 */
package com.obrorio.android.util;

import android.app.Activity;
import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

/**
 * What the SDK tells the server about the device and app.
 */
public final class DeviceInfo {
	private final JSONObject values = new JSONObject();

	public DeviceInfo(Activity activity) {
		put("package", activity.getPackageName());
		put("model", Build.MODEL);
		put("os_version", Build.VERSION.RELEASE);
		put("locale", Locale.getDefault().toString());
	}

	public void put(String key, Object value) {
		try {
			// For org.json, a null value removes the key instead of storing it.
			values.put(key, value);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public JSONObject toJson() {
		return values;
	}
}
