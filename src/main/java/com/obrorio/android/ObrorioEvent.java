/*
 * Wraps one internal event for the app and forwards fires, offer paging and status calls to it. It
 * also links itself as the event's parent, so SDK callbacks can hand back this same object.
 */
package com.obrorio.android;

import com.obrorio.android.event.Event;
import com.obrorio.android.util.Worker;

import org.json.JSONObject;

/**
 * The app's handle on an event.
 */
public class ObrorioEvent {
	public interface AvailabilityHandler {
		void onAvailabilityDetermined(boolean available);
	}

	private final Event event;

	public ObrorioEvent(Event event) {
		this.event = event;
		// Registers this handle on the event, where Obrorio's listener adapter looks it up.
		event.setParent(this);
	}

	public void fire() {
		event.fire();
	}

	public void fireImpression() {
		event.fireImpression();
	}

	public int getOfferCount() {
		return event.getOfferCount();
	}

	public int getOfferIndex() {
		return event.getOfferIndex();
	}

	public int nextOffer() {
		return event.nextOffer();
	}

	public int previousOffer() {
		return event.previousOffer();
	}

	/**
	 * Determined on the worker, after the event has been set up there.
	 */
	public void isAvailable(final AvailabilityHandler handler) {
		Worker.getInstance().post(() -> handler.onAvailabilityDetermined(event.isAvailable()));
	}

	public void setOnStatusChange(AvailabilityHandler handler) {
		event.setStatusHandler(handler);
	}

	public TouchpointInfo getTouchpointInfo() {
		JSONObject touchpoint = event.getTouchpoint();
		// Null when the event has no touchpoint.
		return touchpoint == null ? null : new TouchpointInfo(touchpoint);
	}

	public String getFullName() {
		// The name is followed directly by its params string, with no separator.
		return event.getName() + event.getParams();
	}
}
