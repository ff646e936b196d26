/*
 * Applies one configuration change to each component owned by Obrorio2. It first picks between a
 * full and a partial refresh: the refresh is partial only when app config exists, a merged config
 * is already held, and both changes and previous are non-null; otherwise the merged JSON is
 * rebuilt from data or skipped. Each component is then reconfigured from a fresh ConfigSnapshot,
 * but only on a full refresh or when the matching ConfigSnapshot check reports that its section
 * changed. Last, preload events are created, affected live events get new config, and the snapshot
 * is published under the owner's lock.
 */
package com.obrorio.android;

import com.obrorio.android.configuration.ConfigData;
import com.obrorio.android.configuration.ConfigSnapshot;
import com.obrorio.android.configuration.Configuration;
import com.obrorio.android.event.Event;
import com.obrorio.android.retry.RetryPolicy;
import com.obrorio.android.rewards.RewardsConfig;

import java.lang.ref.WeakReference;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

final class ConfigChangeListener implements Configuration.OnChangeListener {
	private Obrorio2 obrorio;

	ConfigChangeListener(Obrorio2 obrorio) {
		this.obrorio = obrorio;
	}

	@Override
	public final void onChange(ConfigData data, JSONObject changes, JSONObject previous) {
		// The same thread check guards addEvent, so config handling and event registration run on
		// the worker.
		Obrorio2.worker().checkThread();
		obrorio.logger.debug("on configuration update");
		boolean fullRefresh;
		if (obrorio.config.hasAppConfig()) {
			try {
				// With a delta and its previous values available, only the delta is merged into
				// the held JSON; the first call, where mergedConfig is still null, takes the
				// rebuild branch.
				if (obrorio.mergedConfig != null && changes != null && previous != null) {
					obrorio.logger.dump("merge changes", changes);
					obrorio.mergedConfig.merge(changes);
					obrorio.logger.dump("mergedConfigString", obrorio.mergedConfig);
					fullRefresh = false;
				} else {
					obrorio.logger.debug("regenerate mergedConfigString");
					obrorio.mergedConfig = data.toJson();
					obrorio.logger.dump("mergedConfigString", obrorio.mergedConfig);
					fullRefresh = true;
				}
			} catch (JSONException e) {
				// JSON errors escape onChange unchecked; during initApp they reach its Throwable
				// catch and are only logged.
				throw new RuntimeException(e);
			}
		} else {
			// With no app config there is nothing to merge, so every component is treated as
			// changed.
			fullRefresh = true;
		}
		ConfigSnapshot snapshot = new ConfigSnapshot(data);
		// Session changes feed both this check and the data model check below, since both
		// configure calls take the session.
		if (fullRefresh || ConfigSnapshot.sessionChanged(changes, previous)
				|| ConfigSnapshot.busChanged(changes, previous)
				|| ConfigSnapshot.trackingChanged(changes, previous)) {
			obrorio.eventBus.configure(snapshot.getSession(), snapshot.getBusConfig(), snapshot.getTrackingConfig());
		}
		if (fullRefresh || ConfigSnapshot.sessionChanged(changes, previous)
				|| ConfigSnapshot.dataModelChanged(changes, previous)
				|| ConfigSnapshot.sharedSettingsChanged(changes, previous)) {
			obrorio.dataModel.configure(snapshot.getSession(), snapshot.getDataModelConfig(), snapshot.getSharedSettings());
		}
		if (fullRefresh || ConfigSnapshot.appStateChanged(changes, previous)) {
			obrorio.appState.configure(snapshot.getAppStateConfig());
		}
		if (obrorio.config.hasAppConfig()) {
			// A full refresh has just rebuilt mergedConfig, so the partial-update hook runs only
			// after an incremental merge.
			if (!fullRefresh) {
				ConfigSnapshot.onPartialUpdate();
			}
			// The brain always gets the whole merged JSON as a string, never just the delta.
			obrorio.brain.configure(snapshot.getBrainConfig(obrorio.mergedConfig.toString()), snapshot.getTrackingConfig());
		}
		if (fullRefresh || ConfigSnapshot.sourcesChanged(changes, previous)
				|| ConfigSnapshot.sharedSettingsChanged(changes, previous)) {
			// Storage gets only the "default" entry of the source config, while the source broker
			// below gets the whole of it.
			obrorio.storage.configure(snapshot.getSourceConfig(fullRefresh).getEntry("default"), snapshot.getSharedSettings());
		}
		if (fullRefresh || ConfigSnapshot.eventsChanged(changes, previous)) {
			obrorio.counters.configure(snapshot.getCountersConfig(obrorio.eventFactory));
		}
		if (fullRefresh || ConfigSnapshot.trackingChanged(changes, previous)) {
			obrorio.eventTracker.configure(snapshot.getTrackingConfig());
		}
		if (fullRefresh || ConfigSnapshot.eventsChanged(changes, previous)) {
			obrorio.rewards.configure((RewardsConfig) snapshot.getEventConfig("rewards", obrorio.eventFactory));
		}
		if (fullRefresh || ConfigSnapshot.sharedSettingsChanged(changes, previous)) {
			obrorio.rewards.setSharedSettings(snapshot.getSharedSettings());
		}
		if (fullRefresh || ConfigSnapshot.sourcesChanged(changes, previous)) {
			// These retry values are constants, not read from the snapshot, so no config change
			// can alter them.
			RetryPolicy retryPolicy = new RetryPolicy(null);
			retryPolicy.setMultiplier(2.0);
			retryPolicy.setBaseDelay(10.0);
			retryPolicy.setMaxRetries(2);
			retryPolicy.setTimeout(60);
			retryPolicy.setInterval(30);
			obrorio.sourceBroker.configure(snapshot.getSourceConfig(fullRefresh), retryPolicy);
		}
		if (fullRefresh || snapshot.eventStoreChanged(changes, previous)) {
			obrorio.eventStore.configure(snapshot.getEventStoreConfig(obrorio.eventFactory));
		}
		// The adapters are null when their SDK was unavailable, and then they are skipped on every
		// change.
		if (obrorio.adColony != null && (fullRefresh || snapshot.adColonyChanged(changes, previous))) {
			obrorio.adColony.configure(snapshot.getAdColonyConfig(obrorio.eventFactory));
		}
		if (obrorio.hyprMX != null && (fullRefresh || snapshot.hyprMxChanged(changes, previous))) {
			obrorio.hyprMX.configure(snapshot.getHyprMxConfig(obrorio.eventFactory));
		}
		if (fullRefresh || ConfigSnapshot.eventsChanged(changes, previous)) {
			synchronized (obrorio) {
				// create the configured events that don't exist yet
				for (String name : snapshot.getEventNames()) {
					// Only events flagged for preload are created ahead of time, and names already
					// held in eventsByName are left alone.
					if (!obrorio.eventsByName.containsKey(name) && snapshot.getEventConfig(name, obrorio.eventFactory).isPreload()) {
						ObrorioEvent obrorioEvent = Obrorio.createEvent(name, null);
						obrorio.eventsByName.put(name, obrorioEvent);
					}
				}
				Iterator<WeakReference<Event>> iterator = obrorio.events.iterator();
				while (iterator.hasNext()) {
					Event event = iterator.next().get();
					if (event != null) {
						// On a partial update, events the change does not touch keep their current
						// config and dirty state.
						if (!fullRefresh && !snapshot.affectsEvent(changes, event.getName())) {
							continue;
						}
						event.setConfig(snapshot.getEventConfig(event.getName(), obrorio.eventFactory));
						event.markDirty("full refresh affects event");
						continue;
					}
					// Same pruning as in BrainListener: the event was collected, so its weak
					// reference is dropped.
					obrorio.logger.debug("GC for event");
					iterator.remove();
				}
			}
		}
		// Published last, so readers of configSnapshot, such as EventInitTask and getEventNames,
		// see it only after every component has been configured.
		synchronized (obrorio) {
			obrorio.configSnapshot = snapshot;
		}
	}
}
