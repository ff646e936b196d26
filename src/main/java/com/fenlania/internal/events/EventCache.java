/*
 * Buffers events in memory and in Prefs under one key, and hands the combined list to a registered
 * FlushCallback once memory holds five. When a flush has to be retried, saveEvents merges the
 * stored list into memory and writes it back. getAllEvents returns memory plus stored events
 * without changing either. A single crash event is kept apart under its own key.
 */
package com.fenlania.internal.events;

import com.fenlania.internal.util.Logger;
import com.fenlania.internal.config.Prefs;
import com.fenlania.internal.Services;

import java.util.ArrayList;
import java.util.List;

public class EventCache {
    public interface FlushCallback {
        void onFlush(List<Event> events);
    }

    private static final int FLUSH_SIZE = 5;
    private static final int MAX_CACHED_EVENTS = 20;
    private static final int MAX_RETRIES = 3;
    private final ArrayList<Event> events;
    private FlushCallback flushCallback;
    private int retryCount;

    public EventCache() {
        events = new ArrayList<Event>();
        retryCount = 0;
    }

    public void clear() {
        events.clear();
        Prefs.put("events_cache_key", null);
        retryCount = 0;
    }

    public void addEvent(Event event) {
        events.add(event);
        // Only clear and saveEvents remove events, so every later add re-triggers a flush while
        // five or more remain in memory.
        if (events.size() >= FLUSH_SIZE){
            if(flushCallback != null){
                flushCallback.onFlush(getAllEvents());
            }
            else{
                Logger.logError("No flush callback was attached to the event manager");
            }
        }
    }

    public void setFlushCallback(FlushCallback flushCallback) {
        this.flushCallback = flushCallback;
    }

    public void retryFlush() {
        saveEvents();
        // retryCount resets only in clear. Calls one and two flush again; on call three the count
        // is 3, not below MAX_RETRIES, so a fail_send_event marker is stored instead.
        ++retryCount;
        if(retryCount < MAX_RETRIES){
            if(flushCallback != null){
                flushCallback.onFlush(getAllEvents());
            }
            else{
                Logger.logError("No flush callback was attached to the event manager");
            }
        }
        else{
            Event event = new EventBuilder("fail_send_event",
                    Services.getInstance(),
                    Services.getInstance().getContext()).build();
            events.add(event);
            saveEvents();
        }
    }

    public void cacheCrash(Event event){
        // A null event is accepted and stores null under the crash key; only type 0 counts as a
        // crash.
        if (event == null || event.getType() == 0) {
            Prefs.put("crash", event);
        }
        else {
            Logger.logError("Trying to cache a non crash event");
        }
    }

    public void saveEvents() {
        // Read cached events
        List<Event> cachedEvents = Prefs.get("events_cache_key", events.getClass());
        if(cachedEvents != null){
            // Clean cache if there are too many events
            if(cachedEvents.size() > MAX_CACHED_EVENTS){
                Prefs.put("events_cache_key", null);
                Event event = new EventBuilder("clean_cache",
                        Services.getInstance(), Services.getInstance().getContext()).build();
                events.add(event);
            }
            else {
                events.addAll(cachedEvents);
            }
        }

        // Save current events
        if(events.size() > 0){
            // The stored list is overwritten by memory, which now also holds the earlier stored
            // events, and memory is then emptied; with nothing in memory the stored list stays
            // untouched.
            Prefs.put("events_cache_key", events);
            events.clear();
        }
    }

    public List<Event> getAllEvents() {
        List<Event> allEvents = new ArrayList<Event>(events);
        // The memory list's runtime class is the type used to read the stored list back; stored
        // events come after memory events, and duplicates are kept.
        List<Event> cachedEvents = Prefs.get("events_cache_key", events.getClass());

        if (cachedEvents != null) {
            allEvents.addAll(cachedEvents);
        }

        return allEvents;
    }

    public Event getCrashEvent() {
       return Prefs.get("crash", Event.class);
    }
}
