/*
 * Initializes the HyprMX SDK at most once, and only after start; start and configure both try, so
 * the "distributor_id" may come with either call, and the listener hears onReady right after that
 * one initialization.
 */
package com.obrorio.android.hyprmx;

import android.app.Activity;

import com.hyprmx.android.sdk.HyprMX;

import org.json.JSONObject;

/**
 * Drives the HyprMX SDK where the app has it: initializes it once started and given a
 * "distributor_id".
 */
public final class HyprMxAdapter {
	public interface Listener {
		void onReady(HyprMxAdapter adapter);
	}

	private final Activity activity;
	private Listener listener;
	private boolean started;
	private boolean ready;

	public HyprMxAdapter(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Checks by class lookup, so it tells whether the SDK is on the classpath without calling into
	 * it.
	 */
	public boolean isAvailable() {
		try {
			Class.forName("com.hyprmx.android.sdk.HyprMX");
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
		if (started && !ready && config.has("distributor_id")) {
			HyprMX.initialize(activity, config.optString("distributor_id"));
			ready = true;
			// The listener is called while this adapter's lock is held.
			if (listener != null) {
				listener.onReady(this);
			}
		}
	}
}
