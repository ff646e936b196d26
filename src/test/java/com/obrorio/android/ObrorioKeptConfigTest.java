/*
 * Checks that an app config already saved in the obrorio_cache preferences is used by initApp. The
 * test copies demo-key's config out of obrorio-server.json into app_config, starts no server,
 * calls initApp, and counts store_open's offers.
 */
package com.obrorio.android;

import android.app.Activity;
import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;

import support.ObrorioHost;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ObrorioKeptConfigTest {

    @Test
    public void preloadEventsOfTheKeptConfigKeepTheirHyprMxOffers() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        JSONObject config = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/data/obrorio-server.json"))))
                .getJSONObject("apps").getJSONObject("demo-key").getJSONObject("config");
        // Committed synchronously before initApp, so the saved config is there when the app
        // starts.
        activity.getSharedPreferences("obrorio_cache", Context.MODE_PRIVATE).edit().putString("app_config", config.toString()).commit();
        Obrorio.initApp(activity, "demo-key", "sid-kept");
        // Called before the offer count is read.
        ObrorioHost.worker();
        // flow-store and the HyprMX offer; the AdColony offer is left out, as AdColony isn't set up
        assertEquals(2, Obrorio.createEvent("store_open", null).getOfferCount());
    }
}
