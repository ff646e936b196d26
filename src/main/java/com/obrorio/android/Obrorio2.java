/*
 * Public entry point that builds and wires the components, keeps track of live events, and
 * forwards app calls. initApp must come first: it starts the worker, creates the components in
 * dependency order, subscribes the configuration listener and runs it once for a full setup, sets
 * the session id, and then loads device info before InitTask runs. createEvent returns a live
 * event with the same name and params, or else posts an EventInitTask to the worker. The instance
 * monitor guards events, eventsByName, the session and the published configSnapshot.
 */
package com.obrorio.android;

import android.app.Activity;
import android.util.Log;

import com.obrorio.android.adcolony.AdColonyAdapter;
import com.obrorio.android.brain.Brain;
import com.obrorio.android.broker.EventStore;
import com.obrorio.android.broker.SourceBroker;
import com.obrorio.android.configuration.ConfigJson;
import com.obrorio.android.configuration.ConfigSnapshot;
import com.obrorio.android.configuration.Configuration;
import com.obrorio.android.configuration.DefaultConfigData;
import com.obrorio.android.counters.Counters;
import com.obrorio.android.datamodel.DataModel;
import com.obrorio.android.event.Event;
import com.obrorio.android.factory.EventFactory;
import com.obrorio.android.factory.Tracker;
import com.obrorio.android.hyprmx.HyprMxAdapter;
import com.obrorio.android.logging.Logger;
import com.obrorio.android.logging.LoggerConfig;
import com.obrorio.android.rewards.Rewards;
import com.obrorio.android.state.AppState;
import com.obrorio.android.storage.Storage;
import com.obrorio.android.store.CacheStore;
import com.obrorio.android.store.EventBus;
import com.obrorio.android.store.FileStore;
import com.obrorio.android.tracking.EventTracker;
import com.obrorio.android.tracking.Session;
import com.obrorio.android.util.DeviceInfo;
import com.obrorio.android.util.DeviceInfoLoader;
import com.obrorio.android.util.Hash;
import com.obrorio.android.util.Network;
import com.obrorio.android.util.Worker;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

final public class Obrorio2 {

	private static String sdkVersion = "unity.android.3.2016190";

	//region Components
	Activity activity;
	Configuration config;
	DataStore dataStore;
	Storage storage;
	Tracker tracker;
	protected Rewards rewards;
	private CacheStore cacheStore;
	private FileStore fileStore;
	EventBus eventBus;
	EventFactory eventFactory;
	EventTracker eventTracker;
	private EventTracker.Adapter adapter;
	Counters counters;
    Network network;
	Brain brain;
	DataModel dataModel;
	EventStore eventStore;
	SourceBroker sourceBroker;	
	AppState appState;
    //endregion

	//region Modules
	volatile AdColonyAdapter adColony;
	volatile HyprMxAdapter hyprMX;
	//endregion

	//region Listeners
	private DataModel.Options options;
	/**
	 * Kept alongside the copy handed to rewards; it is set only once rewards exists.
	 */
	volatile Rewards.Listener rewardsListener;
	//endregion

	ConfigSnapshot configSnapshot = new ConfigSnapshot(new DefaultConfigData());
	/**
	 * Null until the first change that has app config; after that ConfigChangeListener merges
	 * deltas into it.
	 */
	ConfigJson mergedConfig = null;
	private Configuration.OnChangeListener configListener = new ConfigChangeListener(this);
	// weak references to the events created so far
	LinkedList<WeakReference<Event>> events = new LinkedList<>();
	/**
	 * Wrappers by name; a later createEvent or preload with the same name overwrites the entry.
	 */
	HashMap<String, ObrorioEvent> eventsByName = new HashMap<>();
	/**
	 * Set at the start of initApp, so a second call is ignored even if the first one failed
	 * partway.
	 */
	private boolean initialized = false;
	Logger logger = Logger.getLogger().forOwner(this);
	/**
	 * A single proxy is handed to every event and to rewards, so setEventListener takes effect for
	 * events that already exist.
	 */
	private EventListenerProxy eventListenerProxy = new EventListenerProxy();

	static Worker worker() {
		return Worker.getInstance();
	}

	/**
	 * Static entry used by EventInitTask to reach the private addEvent.
	 */
	static void registerEvent(Obrorio2 obrorio, Event event) {
		obrorio.addEvent(event);
	}

	/**
	 * Synchronized because createEvent and both listeners walk events under the same monitor.
	 */
	private synchronized void addEvent(Event event) {
		Worker.getInstance().checkThread();
		events.add(new WeakReference<>(event));
	}

	/**
	 * The runnable is passed to DeviceInfoTask together with the loader, as initApp does with
	 * InitTask.
	 */
	private void loadDeviceInfo(Runnable runnable) {
		DeviceInfo deviceInfo = new DeviceInfo(activity);
		DeviceInfoLoader loader = new DeviceInfoLoader(activity);
		loader.load(new DeviceInfoTask(this, deviceInfo, loader, runnable));
	}

	/**
	 * A given sid always wins. Without one, a sid is generated only while the session sid is
	 * empty, by hashing a random number below 100000 followed by the 14-digit yyyyMMddHHmmss local
	 * time; a random 4217, for example, is prefixed to that string before hashing.
	 */
	private synchronized void populateSid(String appId, String sid) {
		Session session = configSnapshot.getSession();
		session.setAppId(appId);
		if (sid == null) {
			if ("".equals(session.getSid())) {
				String timestamp = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(new Date());
				String generatedSid = Hash.hash(Integer.toString(new Random().nextInt(100000)) + timestamp);
				session.setSid(generatedSid);
				logger.debug("Generated new sid: " + generatedSid);
			}
		} else {
			session.setSid(sid);
		}
		logger.debug("populating sid " + session.getSid());
	}

	public static String getSdkVersion() {
		return sdkVersion;
	}

	private void initHyprMX(Activity activity) {
		hyprMX = new HyprMxAdapter(activity);
		if (!hyprMX.isAvailable()) {
			logger.warn("HyprMX SDK not found or corrupted, skip Obrorio.initHyprMX()");
			hyprMX = null;
		} else {
			hyprMX.setListener(new HyprMxListener(this));
			Worker.getInstance().post(new HyprMxInitTask(this));
		}
	}

	/**
	 * Same derivation as the generated sid in populateSid.
	 */
	private static String generateSid() {
		String timestamp = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(new Date());
		return Hash.hash(Integer.toString(new Random().nextInt(100000)) + timestamp);
	}

	public final ObrorioEvent createEvent(String name, Map info) {
		logger.debug("create event " + name);
		if (info != null) {
			for (Map.Entry entry : (Set<Map.Entry>) info.entrySet()) {
				logger.dump("info[" + (String) entry.getKey() + "]", entry.getValue());
			}
		}
		// Entries whose put throws are dropped silently, so params reflects only the accepted
		// entries.
		JSONObject object = new JSONObject();
		String params;
		if (info != null) {
			for (Map.Entry entry : (Set<Map.Entry>) info.entrySet()) {
				try {
					object.put((String) entry.getKey(), entry.getValue());
				} catch (JSONException e) {}
			}
			// This string is the cache key compared with getParams below; null info maps to "{}".
			params = object.toString();
		} else {
			params = "{}";
		}
		ObrorioEvent event;
		synchronized (this) {
			// reuse a live event with the same name and parameters
			Iterator<WeakReference<Event>> iterator = events.iterator();
			while (iterator.hasNext()) {
				Event cached = iterator.next().get();
				// Cleared references are skipped here but not removed; the listeners prune them.
				if (cached == null || !cached.getName().equals(name) || !cached.getParams().equals(params)) {
					continue;
				}
				cached.log("retrieved event from cache");
				logger.debug("retrieved " + name + " from cache");
				// Matching requires equal name and equal params string, so the same name with
				// other info builds a separate event.
				event = (ObrorioEvent) cached.getParent();
				// The cached Event may have lost its wrapper, so a fresh ObrorioEvent is built
				// around the same Event.
				if (event == null) {
					logger.debug("created new parent for " + cached.getName());
					event = new ObrorioEvent(cached);
				}
				return event;
			}
		}
		// The new event enters events only when its EventInitTask runs on the worker, so until
		// then the cache lookup above cannot return it.
		Event created = new Event(name, eventListenerProxy);
		Worker.getInstance().post(new EventInitTask(this, created, object, name));
		event = new ObrorioEvent(created);
		eventsByName.put(created.getName(), event);
		return event;
	}

	public final void initAdColony(Activity activity) {
		// initApp passes the current adColony to the event factory, so only an adapter set before
		// initApp reaches the factory there.
		adColony = new AdColonyAdapter(activity);
		if (!adColony.isAvailable()) {
			logger.warn("AdColony SDK not found or corrupted, skip Obrorio.initAdColony()");
			adColony = null;
		} else {
			adColony.setListener(new AdColonyListener(this));
			Worker.getInstance().post(new AdColonyInitTask(this));
		}
	}

	public final void initApp(Activity activity, String appId) {
		// Delegates with a null sid, so a sid is generated unless the session already holds one.
		initApp(activity, appId, null);
	}

	public final void initApp(Activity activity, String appId, String sid) {
		try {
			logger.debug("initApp appId=" + appId + " sid=" + sid);
			if (initialized) {
				logger.warn("initApp() has been already called, ignore");
			} else {
				initialized = true;
				// Started before the components, since initHyprMX posts its init task to the
				// worker.
				Worker.getInstance().start();
				this.activity = activity;
				options = new DataModel.Options();
				eventBus = new EventBus();
				cacheStore = new CacheStore(activity);
				fileStore = new FileStore(activity);
				sourceBroker = new SourceBroker(eventBus, fileStore, fileStore.getData());
				eventStore = new EventStore(activity, sourceBroker);
				eventFactory = new EventFactory(activity, eventBus, eventStore);
				eventFactory.setAdColony(adColony);
				// Unlike AdColony, HyprMX is set up here, so the factory always receives its final
				// adapter value.
				initHyprMX(activity);
				eventFactory.setHyprMx(hyprMX);
				eventBus.setListener(new EventBusListener(this));
				storage = new Storage(eventBus, cacheStore);
				dataStore = new DataStore(eventStore);
				config = new Configuration(options, storage, cacheStore);
				counters = new Counters(config, storage);
				brain = new Brain(activity, storage);
				tracker = new Tracker(dataStore);
				rewards = new Rewards(options, dataStore, eventBus, brain, tracker, eventListenerProxy, config);
				adapter = new EventTracker.Adapter(activity);
				eventTracker = new EventTracker(adapter, activity, eventBus);
				this.dataModel = new DataModel();
				this.dataModel.setOptions(options);
				appState = new AppState();
				// Subscribing and then calling onChange with null changes forces a full refresh
				// that configures every component from the current merged config.
				config.subscribeOnChangeListener(configListener);
				configListener.onChange(config.getMergedConfig(), null, null);
				brain.setListener(new BrainListener(this));
				// Runs after the full refresh, so the session it fills is the one held by the
				// newly published snapshot.
				populateSid(appId, sid);
				InitTask initTask = new InitTask(this);
				DeviceInfo deviceInfo = new DeviceInfo(this.activity);
				DeviceInfoLoader loader = new DeviceInfoLoader(this.activity);
				loader.load(new DeviceInfoTask(this, deviceInfo, loader, initTask));
			}
		} catch (Throwable e) {
			logger.error(e);
		}
	}

	public final void setEventListener(Event.Listener listener) {
		eventListenerProxy.setListener(listener);
	}

	public final void setRewardsListener(Rewards.Listener listener) {
		// Before initApp rewards is null, and the listener is dropped with a warning rather than
		// kept for later.
		if (rewards != null) {
			rewardsListener = listener;
			rewards.setListener(listener);
		} else {
			logger.warn("cannot set rewardsListener, call initApp() first");
		}
	}

	/**
	 * Changes the session of the current snapshot only.
	 */
	public final synchronized void setSid(String sid) {
		configSnapshot.getSession().setSid(sid);
	}

	public final void shutdown(boolean clearData) {
		// Element 0 of the trace is shutdown itself, so element 2 is the method that called
		// shutdown's caller.
		logger.debug("ObroRio shutdown by " + new Exception("trace").getStackTrace()[2]);
		if (config != null) {
			config.forceFlush();
		}
		if (eventTracker != null) {
			eventTracker.stop();
		}
		if (Worker.getInstance() != null) {
			Worker.getInstance().shutdown();
		}
		// Without clearData the stores are left open and unflushed here; config is flushed in
		// either case.
		if (clearData) {
			if (cacheStore != null) {
				cacheStore.flush();
				cacheStore.close();
			}
			if (fileStore != null) {
				fileStore.flush();
				fileStore.close();
			}
		}
	}

	public final String getAppId() {
		return configSnapshot.getSession().getAppId();
	}

	public final void adColonyResume(Activity activity) {
		if (adColony != null) {
			adColony.resume(activity);
		}
	}

	public final void setAdColonyUserCustomId(String customId) {
		if (adColony != null) {
			adColony.setUserCustomId(customId);
		} else {
			logger.warn("AdColony SDK not found or corrupted, skip Obrorio.setAdColonyUserCustomId()");
		}
	}

	public final void setVerbose(boolean verbose) {
		LoggerConfig loggerConfig = new LoggerConfig(null);
		// This replaces the global logger config, so verbosity applies to every Logger, not only
		// this instance.
		loggerConfig.setLevel(verbose ? Log.VERBOSE : Log.INFO);
		Logger.setConfig(loggerConfig);
		if (verbose) {
			logger.debug("verbosity - ON");
		} else {
			logger.info("verbosity - OFF");
		}
	}

	public final synchronized String getSid() {
		return configSnapshot.getSession().getSid();
	}

	public final boolean isRewardsAvailable() {
		// False before initApp, since rewards is created there.
		return rewards != null && rewards.isAvailable();
	}

	public final void openRewards() {
		rewards.open();
	}

	public final void adColonyPause() {
		if (adColony != null) {
			adColony.pause();
		}
	}

	public final Set<String> getEventNames() {
		// Names come from the published snapshot, which holds default config data until the first
		// config change.
		return configSnapshot.getEventNames();
	}

	// forwards event callbacks to the listener set by the app, if any
	static final class EventListenerProxy implements Event.Listener {
		/**
		 * Null until setEventListener is called, and it may be replaced at any time.
		 */
		private Event.Listener listener;

		private EventListenerProxy() {}

		/**
		 * Synchronized with the callbacks, so swapping the listener waits for any callback already
		 * in progress.
		 */
		public final synchronized void setListener(Event.Listener listener) {
			this.listener = listener;
		}

		@Override
		public final synchronized void onEventMessage(Event event, String message) {
			if (listener != null) {
				listener.onEventMessage(event, message);
			}
		}

		@Override
		public final synchronized boolean canOpen(Event event) {
			// With no listener set, events are allowed to open.
			return listener != null ? listener.canOpen(event) : true;
		}

		@Override
		public final synchronized void onEventOpened(Event event) {
			if (listener != null) {
				listener.onEventOpened(event);
			}
		}

		@Override
		public final synchronized void onEventClosed(Event event) {
			if (listener != null) {
				listener.onEventClosed(event);
			}
		}
	}
}
