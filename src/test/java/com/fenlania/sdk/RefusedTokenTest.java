/*
 * Checks that configure with a token the server refuses logs a 401 error and leaves no survey
 * available, and that a newer latest_version in the server data logs a warning. The test copies
 * survey-server.json to a temp file with latest_version changed from 1.4.0 to 1.5.0 and serves
 * that copy.
 */
package com.fenlania.sdk;

import android.app.Activity;
import android.util.Log;

import com.fenlania.unitybridge.TRUnityBridge;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import standin.SurveyServer;
import support.Await;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RefusedTokenTest {

    @After
    public void tearDown() {
        SurveyServer.stop();
    }

    /**
     * Polls Robolectric's ShadowLog for an entry under tag TRLogTag with the given priority whose
     * message contains text, for up to 5000 ms.
     */
    private static boolean logged(int type, String text) {
        return Await.until(() -> ShadowLog.getLogsForTag("TRLogTag").stream()
                .anyMatch(log -> log.type == type && log.msg.contains(text)), 5000);
    }

    @Test
    public void refusedTokenGivesNoAvailabilityAndAnOutdatedVersionWarns() throws Exception {
        Path data = Files.createTempFile("survey-server", ".json");
        // The replace needs that exact text, including the space after the colon; if it finds
        // nothing, the copy is unchanged and the warning check fails.
        Files.write(data, new String(Files.readAllBytes(Paths.get("stubs/data/survey-server.json")))
                .replace("\"latest_version\": \"1.4.0\"", "\"latest_version\": \"1.5.0\"").getBytes());
        SurveyServer.start(18631, data.toString());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TRUnityBridge.configure("stolen-token", activity);

        assertTrue(logged(Log.ERROR, "DevicePlayer request failed: status 401"));
        assertTrue(logged(Log.WARN, "A newer version of the survey SDK is available"));
        assertFalse(TRUnityBridge.isSurveyAvailable());
        // No survey availability callback may have been printed.
        assertFalse(Await.printed().contains("OnTapResearchSurvey"));
    }
}
