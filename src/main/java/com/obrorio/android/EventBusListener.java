package com.obrorio.android;

import com.obrorio.android.store.EventBus;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tracks the SDK's bus messages; a fire carries how often its event has fired.
 */
final class EventBusListener implements EventBus.Listener {
	private final Obrorio2 obrorio;

	EventBusListener(Obrorio2 obrorio) {
		this.obrorio = obrorio;
	}

	@Override
	public void onMessage(String type, JSONObject message) {
		try {
			if (type.equals("fire")) {
				// The counter goes up before tracking, so the tracked fire carries its own count.
				// Other message types are tracked unchanged.
				message.put("count", obrorio.counters.increment(message.optString("event")));
			}
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
		obrorio.tracker.track(type, message);
	}
}
