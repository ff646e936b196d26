package com.obrorio.android.unity;

import android.util.Log;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Map;

import standin.ObrorioServer;
import support.ObrorioHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class ObrorioBridgeTest {
    @Before
    public void setUp() throws Exception {
        ObrorioHost.initApp("sid-7");
    }

    /**
     * Counts every DEBUG line under the tag so far, so tests compare the count before and after a
     * call.
     */
    private static long debugLines() {
        return ShadowLog.getLogsForTag("Obrorio").stream().filter(log -> log.type == Log.DEBUG).count();
    }

    @Test
    public void initAppLoadsTheAppConfigAndCreatesItsPreloadEvents() {
        // The expected string fixes the order of the names as well as the names.
        assertEquals("[level_up, store_open, low_balance, quiet_hours, rewards]", UnityObrorio.getConfigEventNames().toString());
        int preloaded = UnityEvent.staticEventWithName("level_up", "");
        assertEquals(2, UnityEvent.staticGetOfferCount(preloaded));
        // The server logs a GET with an empty body by its raw query, so an exact match shows that
        // the sid was the only parameter sent.
        assertTrue(ObrorioServer.received().contains("GET /apps/demo-key/config sid=sid-7"));
    }

    @Test
    public void keySidAndVersionReachUnity() {
        assertEquals("demo-key", UnityObrorio.staticGetAppKey());
        assertEquals("sid-7", UnityObrorio.staticGetSid());
        UnityObrorio.staticSetSid("sid-8");
        assertEquals("sid-8", UnityObrorio.staticGetSid());
        // Restores the sid the shared SDK was started with, because the other tests run on the
        // same instance.
        UnityObrorio.staticSetSid("sid-7");
        assertEquals("unity.android.3.2016190", UnityObrorio.staticGetSdkVersion());
    }

    @Test
    public void verboseLoggingWritesTheDebugLines() {
        UnityObrorio.staticSetVerboseLogging(true);
        long before = debugLines();
        UnityObrorio.createEvent("store_open", null);
        assertTrue(debugLines() > before);

        UnityObrorio.staticSetVerboseLogging(false);
        before = debugLines();
        UnityObrorio.createEvent("store_open", null);
        assertEquals(before, debugLines());
    }

    @Test
    public void parseDictionaryReadsPipeSeparatedPairs() {
        // The leading and trailing pipes give empty pieces, which add no entry.
        Map dict = UnityObrorio.parseDictionary("|level:3|mode:hard|");
        assertEquals(2, dict.size());
        assertEquals("3", dict.get("level"));
        // Only the text between the first and the second colon is kept as the value.
        assertEquals("http", UnityObrorio.parseDictionary("|url:http://x|").get("url"));
        assertTrue(UnityObrorio.parseDictionary("").isEmpty());
        try {
            // A piece without a colon has no value part, and parsing it throws.
            UnityObrorio.parseDictionary("|novalue|");
            fail();
        } catch (ArrayIndexOutOfBoundsException e) {
            assertFalse(e.getMessage().isEmpty());
        }
    }
}
