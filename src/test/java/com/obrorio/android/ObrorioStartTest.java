package com.obrorio.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import standin.ObrorioServer;
import support.Await;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ObrorioStartTest {

    /**
     * Polls for up to 5 s until any WARN line under the tag "Obrorio" contains the text; lines
     * logged by earlier steps of the same test match as well.
     */
    private static boolean warned(String text) {
        return Await.until(() -> ShadowLog.getLogsForTag("Obrorio").stream()
                .anyMatch(log -> log.type == Log.WARN && log.msg.contains(text)), 5000);
    }

    @Test
    public void sidAndAppConfigLastToTheNextStartAndARefusedKeyKeepsTheConfig() throws Exception {
        new Obrorio2().shutdown(true);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ObrorioServer.start(18632, "stubs/data/obrorio-server.json");
        Obrorio2 first = new Obrorio2();
        first.initApp(activity, "demo-key");
        assertTrue(Await.until(() -> first.getEventNames().contains("level_up"), 5000));
        String sid = first.getSid();
        // With no sid given, the SDK makes one of 40 lowercase hex digits.
        assertTrue(sid, sid.matches("[0-9a-f]{40}"));
        first.shutdown(false);
        assertTrue(activity.getSharedPreferences("obrorio_cache", Context.MODE_PRIVATE).getString("app_config", "").contains("level_up"));
        // With the server down, the next instance cannot fetch the config, which leads to the
        // warning and the cached config checked below.
        ObrorioServer.stop();

        Obrorio2 second = new Obrorio2();
        // A null sid lets this instance take the sid kept in obrorio_cache by the first one.
        second.initApp(activity, "demo-key", null);
        assertEquals(sid, second.getSid());
        assertTrue(second.getEventNames().contains("level_up"));
        assertTrue(warned("app config not loaded, keeping the config as it is"));
        second.shutdown(false);

        ObrorioServer.start(18632, "stubs/data/obrorio-server.json");
        Obrorio2 third = new Obrorio2();
        // The server answers 401 to a key its data file does not hold, yet the chosen sid is still
        // used.
        third.initApp(activity, "stolen-key", "chosen-sid");
        assertEquals("chosen-sid", third.getSid());
        assertTrue(warned("app config refused (401)"));
        // A second initApp on one instance is ignored, so the app id stays the first key.
        third.initApp(activity, "demo-key", null);
        assertTrue(warned("initApp() has been already called, ignore"));
        assertEquals("stolen-key", third.getAppId());
        third.shutdown(true);
        ObrorioServer.stop();
    }

    @Test
    public void adColonySetUpBeforeInitAppStartsOnceTheAppConfigNamesIt() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ObrorioServer.start(18632, "stubs/data/obrorio-server.json");
        Obrorio2 obrorio = new Obrorio2();
        obrorio.initAdColony(activity);
        obrorio.initApp(activity, "demo-key", "hero-9");
        assertTrue(Await.printed("AdColony configure app-demo [zone-1]"));
        obrorio.shutdown(true);
        ObrorioServer.stop();
    }
}
