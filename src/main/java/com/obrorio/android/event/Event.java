package com.obrorio.android.event;

import com.obrorio.android.ObrorioEvent;
import com.obrorio.android.brain.Brain;
import com.obrorio.android.factory.Tracker;
import com.obrorio.android.logging.Logger;
import com.obrorio.android.rewards.Rewards;
import com.obrorio.android.store.EventBus;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.ref.WeakReference;

/**
 * A named event with its params. Its config gives the offers it walks through; it is available
 * while it has offers and the brain allows it. Firing an available event opens its current offer's
 * flow, if the listener lets it; firing and impressions are tracked.
 */
public class Event {
	public interface Listener {
		void onEventMessage(Event event, String message);

		boolean canOpen(Event event);

		void onEventOpened(Event event);

		void onEventClosed(Event event);
	}

	private final Logger logger = Logger.getLogger().forOwner(this);
	private final String name;
	private final Listener listener;
	private String params = "{}";
	/**
	 * The event doesn't keep its parent alive; getParent gives null once the parent is collected.
	 */
	private WeakReference<Object> parent = new WeakReference<>(null);
	private Brain brain;
	private EventBus eventBus;
	private EventConfig config;
	private int offerIndex;
	private Boolean available;
	private ObrorioEvent.AvailabilityHandler statusHandler;

	public Event(String name, Listener listener) {
		this.name = name;
		this.listener = listener;
	}

	public void init(JSONObject params, Brain brain, EventBus eventBus, Tracker tracker, EventConfig config, Rewards rewards) {
		synchronized (this) {
			// Params are kept as text and parsed again in each describe, so later changes to the
			// caller's object don't reach the event.
			this.params = params.toString();
			this.brain = brain;
			this.eventBus = eventBus;
		}
		setConfig(config);
		// This runs after setConfig, so the handler hears availability for the new config with its
		// offer index at 0.
		markDirty("initialized");
	}

	public String getName() {
		return name;
	}

	public synchronized String getParams() {
		return params;
	}

	public Object getParent() {
		return parent.get();
	}

	public void setParent(Object parent) {
		this.parent = new WeakReference<>(parent);
	}

	public synchronized void setConfig(EventConfig config) {
		this.config = config;
		offerIndex = 0;
	}

	/**
	 * Something the event's availability rests on may have changed: it is determined again, and
	 * the status handler hears it if it changed.
	 */
	public void markDirty(String reason) {
		log(reason);
		// The handler is called outside the lock, so it may call back into the event.
		boolean now = isAvailable();
		ObrorioEvent.AvailabilityHandler handler;
		synchronized (this) {
			// The first determination is always reported; after that, only a change is.
			if (available != null && available == now) {
				return;
			}
			available = now;
			handler = statusHandler;
		}
		if (handler != null) {
			handler.onAvailabilityDetermined(now);
		}
	}

	/**
	 * The handler hears the availability now, then each change of it.
	 */
	public void setStatusHandler(ObrorioEvent.AvailabilityHandler handler) {
		synchronized (this) {
			statusHandler = handler;
			// Setting a handler always reports once, even when nothing changed.
			available = isAvailable();
		}
		if (handler != null) {
			handler.onAvailabilityDetermined(available);
		}
	}

	public void log(String message) {
		logger.debug(name + " " + getParams() + ": " + message);
	}

	public synchronized boolean isAvailable() {
		// With no config the count is 0 and the brain isn't asked, so this is false even before
		// init.
		return getOfferCount() > 0 && brain.allows(name);
	}

	public synchronized int getOfferCount() {
		return config == null ? 0 : config.getOffers().length();
	}

	/**
	 * The current offer, from 0; -1 when there is none.
	 */
	public synchronized int getOfferIndex() {
		// With 3 offers the index stays within 0 to 2.
		return getOfferCount() == 0 ? -1 : offerIndex;
	}

	public synchronized int nextOffer() {
		// The index stops at the last offer. With 3 offers, index 2 stays 2.
		if (offerIndex < getOfferCount() - 1) {
			offerIndex++;
		}
		return getOfferIndex();
	}

	public synchronized int previousOffer() {
		if (offerIndex > 0) {
			offerIndex--;
		}
		return getOfferIndex();
	}

	public synchronized String getFlowId() {
		// Null when there are no offers or the current offer has no "flow_id".
		return getOfferCount() == 0 ? null : config.getOffers().optJSONObject(offerIndex).optString("flow_id", null);
	}

	public synchronized JSONObject getTouchpoint() {
		return config == null ? null : config.getTouchpoint();
	}

	private synchronized JSONObject describe() {
		try {
			return new JSONObject().put("event", name).put("params", new JSONObject(params))
					.put("offer_index", getOfferIndex()).put("flow_id", getFlowId());
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private void post(String type) {
		EventBus bus;
		synchronized (this) {
			bus = eventBus;
		}
		if (bus != null) {
			// Nothing is posted before init gives the event a bus.
			bus.post(type, describe());
		}
	}

	public void fire() {
		// The fire is posted whether or not the event is available.
		post("fire");
		if (!isAvailable()) {
			listener.onEventMessage(this, "unavailable");
		} else if (listener.canOpen(this)) {
			// The listener hears opened and then closed at once.
			listener.onEventOpened(this);
			listener.onEventClosed(this);
		}
	}

	public void fireImpression() {
		post("impression");
	}
}
