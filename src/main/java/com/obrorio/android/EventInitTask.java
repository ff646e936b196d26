/*
 * Worker task posted by createEvent. It initializes a new Event with the owner's components and
 * that name's config from the current snapshot, then registers it. Registration comes after init,
 * so cache lookups can find the event only once it is set up.
 */
package com.obrorio.android;

import com.obrorio.android.event.Event;

import org.json.JSONObject;

final class EventInitTask implements Runnable {
	private Obrorio2 obrorio;
	private Event event;
	private JSONObject params;
	private String name;

	EventInitTask(Obrorio2 obrorio, Event event, JSONObject params, String name) {
		this.obrorio = obrorio;
		this.event = event;
		this.params = params;
		this.name = name;
	}

	@Override
	public final void run() {
		event.init(params, obrorio.brain, obrorio.eventBus, obrorio.tracker, obrorio.configSnapshot.getEventConfig(name, obrorio.eventFactory), obrorio.rewards);
		Obrorio2.registerEvent(obrorio, event);
	}
}
