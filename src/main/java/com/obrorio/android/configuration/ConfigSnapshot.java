/*
 * Wraps one merged config document and gives each part its section, which is empty when absent.
 * Some sections are extended: the brain gets its own section plus the source URL, the session ids,
 * a hash of the merged config and a process-wide revision counter. The changed checks only test
 * whether a change object holds a section's key and do not read the previous values. Event names
 * keep the order in which the section's keys iterate.
 */
package com.obrorio.android.configuration;

import com.obrorio.android.event.EventConfig;
import com.obrorio.android.factory.EventFactory;
import com.obrorio.android.rewards.RewardsConfig;
import com.obrorio.android.tracking.Session;
import com.obrorio.android.util.Hash;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * One config as the parts read it, section by section; and which sections a change touches.
 */
public final class ConfigSnapshot {
	/**
	 * Shared by all snapshots and only ever raised by onPartialUpdate; each brain config carries
	 * the value at the moment it is built.
	 */
	private static int revision = 0;
	private final ConfigData data;

	public ConfigSnapshot(ConfigData data) {
		this.data = data;
	}

	public Session getSession() {
		return data.getSession();
	}

	public Set<String> getEventNames() {
		Set<String> names = new LinkedHashSet<>();
		// getSection gives an empty object when there are no events, so this yields an empty set,
		// not null.
		for (Iterator<String> keys = data.getSection("events").keys(); keys.hasNext(); ) {
			names.add(keys.next());
		}
		return names;
	}

	public EventConfig getEventConfig(String name, EventFactory factory) {
		// The factory decides the config's kind; for an unknown name, null is passed as the
		// event's section.
		return factory.createConfig(name, data.getSection("events").optJSONObject(name));
	}

	/**
	 * The events that are counted: all but the rewards.
	 */
	public JSONArray getCountersConfig(EventFactory factory) {
		JSONArray names = new JSONArray();
		for (String name : getEventNames()) {
			// Builds each event's config through the factory only to test its type. For events a,
			// b and reward, where reward's config is a RewardsConfig, the array is [a, b].
			if (!(getEventConfig(name, factory) instanceof RewardsConfig)) {
				names.put(name);
			}
		}
		return names;
	}

	/**
	 * The brain's section, with the server, the session and the config it decides on.
	 */
	public JSONObject getBrainConfig(String mergedConfig) {
		try {
			// Copies the section through its text, so the puts below don't alter the document the
			// snapshot wraps; the hash is taken over the merged config text passed in.
			return new JSONObject(data.getSection("brain").toString())
					.put("url", getSourceConfig(false).getEntry("default").optString("url"))
					.put("app_id", getSession().getAppId()).put("sid", getSession().getSid())
					.put("config_hash", Hash.hash(mergedConfig)).put("revision", revision);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The reset flag travels inside the source config, and the broker resends pending records when
	 * it is set.
	 */
	public SourceConfig getSourceConfig(boolean reset) {
		return new SourceConfig(data.getSection("sources"), reset);
	}

	public JSONObject getBusConfig() {
		return data.getSection("bus");
	}

	public JSONObject getTrackingConfig() {
		return data.getSection("tracking");
	}

	public JSONObject getDataModelConfig() {
		return data.getSection("data_model");
	}

	public JSONObject getSharedSettings() {
		return data.getSection("shared_settings");
	}

	public JSONObject getAppStateConfig() {
		return data.getSection("app_state");
	}

	public JSONObject getEventStoreConfig(EventFactory factory) {
		return data.getSection("event_store");
	}

	public JSONObject getAdColonyConfig(EventFactory factory) {
		return data.getSection("adcolony");
	}

	public JSONObject getHyprMxConfig(EventFactory factory) {
		return data.getSection("hyprmx");
	}

	/**
	 * A partial update makes a new revision of the config, which the brain is told.
	 */
	public static synchronized void onPartialUpdate() {
		revision++;
	}

	private static boolean changed(String section, JSONObject changes) {
		// A null changes object, which a whole new app config passes, counts as no section
		// changed.
		return changes != null && changes.has(section);
	}

	public static boolean sessionChanged(JSONObject changes, JSONObject previous) {
		return changed("session", changes);
	}

	public static boolean busChanged(JSONObject changes, JSONObject previous) {
		return changed("bus", changes);
	}

	public static boolean trackingChanged(JSONObject changes, JSONObject previous) {
		return changed("tracking", changes);
	}

	public static boolean dataModelChanged(JSONObject changes, JSONObject previous) {
		return changed("data_model", changes);
	}

	public static boolean sharedSettingsChanged(JSONObject changes, JSONObject previous) {
		return changed("shared_settings", changes);
	}

	public static boolean appStateChanged(JSONObject changes, JSONObject previous) {
		return changed("app_state", changes);
	}

	public static boolean sourcesChanged(JSONObject changes, JSONObject previous) {
		return changed("sources", changes);
	}

	public static boolean eventsChanged(JSONObject changes, JSONObject previous) {
		return changed("events", changes);
	}

	public boolean eventStoreChanged(JSONObject changes, JSONObject previous) {
		return changed("event_store", changes);
	}

	public boolean adColonyChanged(JSONObject changes, JSONObject previous) {
		return changed("adcolony", changes);
	}

	public boolean hyprMxChanged(JSONObject changes, JSONObject previous) {
		return changed("hyprmx", changes);
	}

	public boolean affectsEvent(JSONObject changes, String name) {
		// True only when the change's events section names this event, so a change to event a
		// affects a but not b.
		return changed("events", changes) && changes.optJSONObject("events") != null && changes.optJSONObject("events").has(name);
	}
}
