/*
 * Reacts to brain callbacks by flagging live events for refresh. onReady marks every reachable
 * event dirty. onUpdate merges partial config changes into the shared configuration, then marks
 * dirty only the events whose names are listed, and prunes cleared weak references as it goes.
 * Both lock the Obrorio2 instance, the same monitor that createEvent and addEvent use for the
 * event list.
 */
package com.obrorio.android;

import com.obrorio.android.brain.Brain;
import com.obrorio.android.event.Event;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

final class BrainListener implements Brain.Listener {
	private Obrorio2 obrorio;

	BrainListener(Obrorio2 obrorio) {
		this.obrorio = obrorio;
	}

	@Override
	public final void onReady() {
		obrorio.logger.debug("onBrainReady");
		// onReady leaves cleared references in the list; only onUpdate and the config listener
		// prune them.
		synchronized (obrorio) {
			for (WeakReference<Event> reference : obrorio.events) {
				Event event = reference.get();
				if (event != null) {
					event.markDirty("dirty all events");
				}
			}
		}
	}

	@Override
	public final void onUpdate(JSONObject changes, List eventNames) {
		if (changes != null) {
			// The config is merged even when eventNames is null or empty, so a change with no
			// named events still reaches the configuration.
			obrorio.config.mergePartialChanges(changes);
		}
		if (eventNames != null && !eventNames.isEmpty()) {
			synchronized (obrorio) {
				Iterator<WeakReference<Event>> iterator = obrorio.events.iterator();
				while (iterator.hasNext()) {
					Event event = iterator.next().get();
					if (event != null) {
						// Matching is by name only, so every live event sharing a name is marked,
						// whatever its params.
						if (eventNames.contains(event.getName())) {
							event.markDirty("dirty event");
						}
						continue;
					}
					// The referent was collected; removing through the iterator avoids a
					// ConcurrentModificationException on the LinkedList.
					obrorio.logger.debug("GC for event");
					iterator.remove();
				}
			}
		}
	}
}
