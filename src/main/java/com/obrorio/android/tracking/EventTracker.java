/*
 * Times each stretch between an activity resuming and pausing and posts its length on the bus as
 * "foreground". The Adapter registers for the application's activity callbacks on attach and
 * forwards resume and pause to the attached tracker; configure attaches while tracking is enabled
 * and detaches otherwise.
 */
package com.obrorio.android.tracking;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.SystemClock;

import com.obrorio.android.store.EventBus;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Follows the app's time in the foreground while tracking is on, and posts each stretch of it on
 * the bus.
 */
public final class EventTracker {
	private final Adapter adapter;
	private final EventBus eventBus;
	/**
	 * The elapsedRealtime at the last resume, or 0 when no stretch is open.
	 */
	private long foregroundSince;

	public EventTracker(Adapter adapter, Activity activity, EventBus eventBus) {
		this.adapter = adapter;
		this.eventBus = eventBus;
	}

	public void configure(JSONObject trackingConfig) {
		if (trackingConfig.optBoolean("enabled", true)) {
			adapter.attach(this);
		} else {
			stop();
		}
	}

	public void stop() {
		adapter.detach();
	}

	synchronized void onForeground() {
		foregroundSince = SystemClock.elapsedRealtime();
	}

	void onBackground() {
		long duration;
		synchronized (this) {
			// A pause with no open stretch, such as one after attaching while an activity was
			// already resumed, posts nothing.
			if (foregroundSince == 0) {
				return;
			}
			// E.g. resumed at 10000 ms and paused at 13500 ms gives duration_ms 3500; a second
			// resume before a pause restarts the stretch.
			duration = SystemClock.elapsedRealtime() - foregroundSince;
			foregroundSince = 0;
		}
		try {
			eventBus.post("foreground", new JSONObject().put("duration_ms", duration));
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Hears the app's activities come and go.
	 */
	public static final class Adapter implements Application.ActivityLifecycleCallbacks {
		private final Application application;
		private EventTracker tracker;

		public Adapter(Activity activity) {
			application = activity.getApplication();
		}

		synchronized void attach(EventTracker eventTracker) {
			// Registers only when no tracker is attached; later attaches just swap the tracker, so
			// the callbacks are not registered twice.
			if (tracker == null) {
				application.registerActivityLifecycleCallbacks(this);
			}
			tracker = eventTracker;
		}

		synchronized void detach() {
			if (tracker != null) {
				application.unregisterActivityLifecycleCallbacks(this);
				tracker = null;
			}
		}

		@Override
		public void onActivityResumed(Activity activity) {
			tracker.onForeground();
		}

		@Override
		public void onActivityPaused(Activity activity) {
			tracker.onBackground();
		}

		@Override
		public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		}

		@Override
		public void onActivityStarted(Activity activity) {
		}

		@Override
		public void onActivityStopped(Activity activity) {
		}

		@Override
		public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
		}

		@Override
		public void onActivityDestroyed(Activity activity) {
		}
	}
}
