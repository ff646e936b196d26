package com.obrorio.android.configuration;

import com.obrorio.android.datamodel.DataModel;
import com.obrorio.android.storage.Storage;
import com.obrorio.android.store.CacheStore;
import com.obrorio.android.tracking.Session;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The default config merged with the app's own, which the server gives and the cache store keeps
 * for the next start. Listeners hear each change: a new app config as a whole, a partial change
 * with the sections it touches and their values before.
 */
public final class Configuration {
	public interface OnChangeListener {
		void onChange(ConfigData data, JSONObject changes, JSONObject previous);
	}

	private final List<OnChangeListener> listeners = new CopyOnWriteArrayList<>();
	private final CacheStore cacheStore;
	private final Session session;
	private JSONObject appConfig;

	public Configuration(DataModel.Options options, Storage storage, CacheStore cacheStore) {
		this.cacheStore = cacheStore;
		this.session = new Session(cacheStore);
		try {
			String kept = cacheStore.get("app_config");
			// A kept config that can't be parsed is dropped, so this start uses the defaults alone
			// until the server sends one.
			appConfig = kept == null ? null : new JSONObject(kept);
		} catch (JSONException e) {
			appConfig = null;
		}
	}

	public void subscribeOnChangeListener(OnChangeListener listener) {
		listeners.add(listener);
	}

	public synchronized boolean hasAppConfig() {
		return appConfig != null;
	}

	public synchronized ConfigData getMergedConfig() {
		try {
			ConfigJson merged = new DefaultConfigData().toJson();
			if (appConfig != null) {
				merged.merge(appConfig);
			}
			return new ConfigData(merged, session);
		} catch (JSONException e) {
			// Any failure in building the defaults or merging the app config becomes an unchecked
			// exception here.
			throw new IllegalStateException(e);
		}
	}

	public void setAppConfig(JSONObject config) {
		synchronized (this) {
			appConfig = config;
		}
		// Listeners are called outside the lock. Null changes and previous tell them a whole new
		// app config replaced the old one.
		notifyListeners(null, null);
	}

	public void mergePartialChanges(JSONObject changes) {
		JSONObject previous = new JSONObject();
		try {
			synchronized (this) {
				// Each touched section is taken from the merged config, defaults included, so
				// listeners get the values that actually held before.
				ConfigData before = getMergedConfig();
				for (Iterator<String> keys = changes.keys(); keys.hasNext(); ) {
					String key = keys.next();
					previous.put(key, before.getSection(key));
				}
				// The change is merged into a copy, so a config object passed to setAppConfig is
				// never changed in place.
				ConfigJson merged = new ConfigJson(appConfig == null ? "{}" : appConfig.toString());
				merged.merge(changes);
				appConfig = merged;
			}
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
		notifyListeners(changes, previous);
	}

	private void notifyListeners(JSONObject changes, JSONObject previous) {
		ConfigData data = getMergedConfig();
		for (OnChangeListener listener : listeners) {
			listener.onChange(data, changes, previous);
		}
	}

	/**
	 * Keeps the app config and the session in the cache store now.
	 */
	public synchronized void forceFlush() {
		// With no app config nothing is put for it, but the flush below still writes everything
		// else.
		if (appConfig != null) {
			cacheStore.put("app_config", appConfig.toString());
		}
		cacheStore.flush();
	}
}
