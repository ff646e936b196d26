/*
 * Tests EventCache's flush and cleanup rules under Robolectric, with the flush callback appending
 * each flushed list to flushes. setUp configures Services and resets the stored cache entry before
 * a new EventCache is built, so every test starts without events kept by an earlier one.
 */
package com.fenlania.internal.events;

import com.fenlania.internal.Services;
import com.fenlania.internal.config.Prefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class EventCacheTest {
    private final List<List<Event>> flushes = new ArrayList<>();
    private EventCache cache;

    @Before
    public void setUp() {
        Services.getInstance().configure("demo-token", RuntimeEnvironment.getApplication());
        // Puts null under events_cache_key before the cache is built, so it does not load events
        // saved by an earlier test.
        Prefs.put("events_cache_key", null);
        cache = new EventCache();
        cache.setFlushCallback(flushes::add);
    }

    private static Event event(String name) {
        return new EventBuilder(name, Services.getInstance(), RuntimeEnvironment.getApplication()).build();
    }

    /**
     * Keeps event order, so list assertions below check order as well as content.
     */
    private static List<String> names(List<Event> events) throws Exception {
        List<String> names = new ArrayList<>();
        for (Event event : events) {
            names.add(event.toJson().getString("name"));
        }
        return names;
    }

    @Test
    public void flushesOnceFiveEventsAreKept() {
        // Four events are kept without a flush; the fifth triggers exactly one flush that carries
        // all five.
        for (int i = 0; i < 4; i++) {
            cache.addEvent(event("e" + i));
        }
        assertTrue(flushes.isEmpty());
        cache.addEvent(event("e4"));
        assertEquals(1, flushes.size());
        assertEquals(5, flushes.get(0).size());
    }

    @Test
    public void retriesTwiceThenKeepsAFailSendEvent() throws Exception {
        // Each of the first two retries flushes again, and the second flush still holds only
        // "lost"; the third retry flushes nothing, and the cache then holds a fail_send_event
        // entry ahead of "lost".
        cache.addEvent(event("lost"));
        cache.retryFlush();
        cache.retryFlush();
        assertEquals(2, flushes.size());
        assertEquals(names(flushes.get(1)), List.of("lost"));
        cache.retryFlush();
        assertEquals(2, flushes.size());
        assertEquals(List.of("fail_send_event", "lost"), names(cache.getAllEvents()));
    }

    @Test
    public void moreThanTwentyKeptEventsAreCleanedAway() throws Exception {
        // Saving after each add keeps all 21; adding a 22nd and saving leaves only the new event
        // followed by a clean_cache entry.
        for (int i = 0; i < 21; i++) {
            cache.addEvent(event("e" + i));
            cache.saveEvents();
        }
        assertEquals(21, cache.getAllEvents().size());
        cache.addEvent(event("new"));
        cache.saveEvents();
        assertEquals(List.of("new", "clean_cache"), names(cache.getAllEvents()));
    }
}
