/*
 * Checks end to end that a crash saved by an earlier run and logged exceptions are posted to
 * SurveyServer's /events, and that an uncaught exception is stored for the next run. Before
 * configure, the test writes a crash Event into default shared preferences under "crash" as Base64
 * of its Java serialization. sent then polls the server's received requests for up to five
 * seconds.
 */
package com.fenlania.internal.events;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.fenlania.internal.Services;
import com.fenlania.internal.config.Prefs;
import com.fenlania.internal.util.Logger;
import com.fenlania.unitybridge.TRUnityBridge;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;

import standin.SurveyServer;
import support.Await;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class EventReportingTest {

    @After
    public void tearDown() {
        SurveyServer.stop();
    }

    /**
     * True once any received request is a POST to /events containing text; false after 5000 ms.
     */
    private static boolean sent(String text) {
        return Await.until(() -> SurveyServer.received().stream()
                .anyMatch(r -> r.startsWith("POST /events") && r.contains(text)), 5000);
    }

    @Test
    public void crashOfTheLastRunAndLoggedExceptionsReachTheServer() throws Exception {
        SurveyServer.start(18631, "stubs/data/survey-server.json");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Event crash = new EventBuilder("crash", Services.getInstance(), activity).setDetails("last run").build();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ObjectOutputStream(bytes).writeObject(crash);
        // commit writes synchronously, so the entry is in place before configure runs.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString("crash", Base64.encodeToString(bytes.toByteArray(), Base64.DEFAULT)).commit();

        TRUnityBridge.configure("demo-token", activity);
        // The planted event must arrive with its name and type 0.
        assertTrue(sent("\"name\":\"crash\",\"type\":0"));
        // Five exceptions are logged; waiting for the last one checks that its stack trace is
        // sent, with the newline and tab escaped in the JSON.
        for (int i = 0; i < 5; i++) {
            Logger.logException("request failed", new IllegalStateException("boom " + i));
        }
        assertTrue(sent("java.lang.IllegalStateException: boom 4\\n\\tat "));

        // Calls the default handler that is in place after configure; it must save the crash under
        // "crash" as an Event of type 0 whose details start with the exception's toString.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new RuntimeException("fatal"));
        Event kept = Prefs.get("crash", Event.class);
        assertEquals(0, kept.getType());
        assertTrue(kept.toJson().getString("details").startsWith("java.lang.RuntimeException: fatal"));
    }
}
