/*
 * Checks that settings given to TRUnityBridge before configure are applied once configure runs,
 * and that availability is reported per placement. With the served data, main and bonus are
 * available and shop is not. The test waits for the printed UnitySendMessage lines, then reads
 * availability, request bodies, log entries and action bar settings back.
 */
package com.fenlania.sdk;

import android.app.Activity;
import android.graphics.Color;
import android.util.Log;

import com.fenlania.unitybridge.TRUnityBridge;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import standin.SurveyServer;
import support.Await;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SurveyAvailabilityTest {

    @After
    public void tearDown() {
        SurveyServer.stop();
    }

    @Test
    public void configureReportsAvailabilityAndReplaysSettings() throws Exception {
        SurveyServer.start(18631, "stubs/data/survey-server.json");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TRUnityBridge.setUniqueUserIdentifier("player-7");
        TRUnityBridge.setDebugMode(true);
        TRUnityBridge.setNavigationBarText("Earn coins");
        TRUnityBridge.setNavigationBarColor("#2E7D32");
        TRUnityBridge.configure("demo-token", activity);
        // Right after configure the server has not answered yet, so nothing is available.
        assertFalse(TRUnityBridge.isSurveyAvailable());

        // Only this check waits; the next two read the printed output as it stands, relying on
        // those messages being printed by then.
        assertTrue(Await.printed("UnitySendMessage TapResearch OnTapResearchSurveyNotAvailableWithPlacement shop"));
        // The trailing space and newline match the callback sent with an empty argument, not the
        // WithPlacement one.
        assertTrue(Await.printed().contains("UnitySendMessage TapResearch OnTapResearchSurveyAvailable \n"));
        assertTrue(Await.printed().contains("UnitySendMessage TapResearch OnTapResearchSurveyAvailableWithPlacement main"));
        assertTrue(TRUnityBridge.isSurveyAvailable());
        assertTrue(TRUnityBridge.isSurveyAvailable("bonus"));
        assertFalse(TRUnityBridge.isSurveyAvailable("shop"));
        assertFalse(TRUnityBridge.isSurveyAvailable("unknown"));

        // Each device_players or app_sessions request must carry the identifier set before
        // configure.
        for (String request : SurveyServer.received()) {
            if (request.contains("/device_players") || request.contains("/app_sessions")) {
                assertTrue(request, request.contains("\"user_identifier\":\"player-7\""));
            }
        }
        assertTrue(ShadowLog.getLogsForTag("TRLogTag").stream().anyMatch(log -> log.type == Log.INFO));
        // Text and color set before configure must be held by the SDK's singleton; the color
        // string is compared as its parsed int.
        assertEquals("Earn coins", TapResearch.getInstance().getActionBarText());
        assertEquals(Color.parseColor("#2E7D32"), (int) TapResearch.getInstance().getActionBarColor());
    }
}
