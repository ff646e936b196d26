package com.obrorio.android.store;

import com.obrorio.android.tracking.Session;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's own messages (an event fired or seen, rewards opened and claimed, time in the
 * foreground), stamped with the session and handed to the listener, unless tracking is off.
 */
public final class EventBus {
	public interface Listener {
		void onMessage(String type, JSONObject message);
	}

	private Listener listener;
	private Session session;
	private boolean enabled = true;

	public synchronized void setListener(Listener listener) {
		this.listener = listener;
	}

	public synchronized void configure(Session session, JSONObject busConfig, JSONObject trackingConfig) {
		this.session = session;
		// A missing "enabled" means tracking is on.
		this.enabled = trackingConfig.optBoolean("enabled", true);
	}

	public void post(String type, JSONObject message) {
		Listener target;
		synchronized (this) {
			// Messages posted while tracking is off or no listener is set are dropped, not queued.
			if (!enabled || listener == null) {
				return;
			}
			target = listener;
			try {
				// The caller's message is changed in place. Before configure both values are null,
				// and putting null removes those keys.
				message.put("app_id", session == null ? null : session.getAppId()).put("sid", session == null ? null : session.getSid());
			} catch (JSONException e) {
				throw new IllegalArgumentException(e);
			}
		}
		// The listener is called outside the lock.
		target.onMessage(type, message);
	}
}
