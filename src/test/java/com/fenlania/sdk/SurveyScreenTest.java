/*
 * Drives the survey screen end to end: configure, then showSurvey for each placement. An
 * unavailable placement must start no activity; an available one starts SurveyActivity, which the
 * test builds from the recorded intent to check the styled title and the WebView URL. Closing the
 * screen must print dismissal callbacks and send one more campaign_completes and app_sessions
 * request. Counts of printed callbacks then show the reward is paid once and unchanged statuses
 * are not printed again.
 */
package com.fenlania.sdk;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.fenlania.unitybridge.TRUnityBridge;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.SurveyServer;
import support.Await;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SurveyScreenTest {

    @After
    public void tearDown() {
        SurveyServer.stop();
    }

    /**
     * split keeps trailing empty pieces with limit -1, so pieces minus one counts matches: "aXbX"
     * split on "X" gives 3 pieces, hence 2; the texts passed have no regex metacharacters.
     */
    private static int count(String text) {
        return Await.printed().split(text, -1).length - 1;
    }

    /**
     * Waits until exactly times requests start with request; a larger count fails as well.
     */
    private static boolean received(String request, int times) {
        return Await.until(() -> SurveyServer.received().stream().filter(r -> r.startsWith(request)).count() == times, 5000);
    }

    @Test
    public void surveyScreenOpensOnTheOfferAndClosingItPaysEachRewardOnce() throws Exception {
        SurveyServer.start(18631, "stubs/data/survey-server.json");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TRUnityBridge.configure("demo-token", activity);
        TRUnityBridge.setNavigationBarText("Earn coins");
        TRUnityBridge.setNavigationBarTextColor("#FFFF00");
        assertTrue(Await.printed("OnTapResearchSurveyNotAvailableWithPlacement shop"));

        TRUnityBridge.showSurvey("shop");
        // The condition never holds, so this is a 200 ms pause for showSurvey to act.
        Await.until(() -> false, 200);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        String[] placements = {"main", "bonus"};
        // Pass 1 opens main and pass 2 opens bonus; offers and campaign_completes must reach
        // close, and app_sessions close + 1, counting the one sent at configure.
        for (int close = 1; close <= 2; close++) {
            String placement = placements[close - 1];
            TRUnityBridge.showSurvey(placement);
            Await.until(() -> false, 200);
            // Robolectric only records the started intent, so the screen is built here from it.
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            ActivityController<SurveyActivity> screen = Robolectric.buildActivity(SurveyActivity.class, intent).setup();
            Spanned title = (Spanned) screen.get().getActionBar().getTitle();
            assertEquals("Earn coins", title.toString());
            // The title is a Spanned whose ForegroundColorSpan carries #FFFF00, the same value as
            // Color.YELLOW.
            assertEquals(Color.YELLOW, title.getSpans(0, title.length(), ForegroundColorSpan.class)[0].getForegroundColor());
            WebView webView = (WebView) ((ViewGroup) screen.get().findViewById(android.R.id.content)).getChildAt(0);
            // Port 18631, a surveys/as- segment of digits, then the placement name.
            assertTrue(shadowOf(webView).getLastLoadedUrl().matches("http://127.0.0.1:18631/surveys/as-\\d+/" + placement));
            assertTrue(Await.printed("UnitySendMessage TapResearch OnTapResearchSurveyModalOpened \n"));
            assertTrue(Await.printed("OnTapResearchSurveyModalOpenedWithPlacement " + placement));
            assertTrue(received("POST /app_session_offers", close));
            // Only main's survey is answered, so the single reward must come from main.
            if (close == 1) {
                assertEquals("survey submitted: 200", SurveyServer.answerSurvey("main"));
            }

            // Back press, then pause, stop and destroy, takes the screen through its full close.
            screen.get().onBackPressed();
            screen.pause().stop().destroy();
            assertTrue(Await.printed("UnitySendMessage TapResearch OnTapResearchSurveyModalDismissed \n"));
            assertTrue(Await.printed("OnTapResearchSurveyModalDismissedWithPlacement " + placement));
            assertTrue(received("GET /campaign_completes", close));
            assertTrue(received("POST /app_sessions", close + 1));
        }
        // Once answered, main is reported unavailable and showing it again starts nothing.
        assertTrue(Await.printed("OnTapResearchSurveyNotAvailableWithPlacement main"));
        assertFalse(TRUnityBridge.isSurveyAvailable("main"));
        TRUnityBridge.showSurvey("main");
        Await.until(() -> false, 200);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // A count of one shows the later session refreshes did not print these statuses again.
        assertEquals(1, count("OnTapResearchSurveyAvailableWithPlacement bonus"));
        assertEquals(1, count("OnTapResearchSurveyNotAvailableWithPlacement shop"));
        // A reward of 25 with a tx- transaction id, ending with coins, 3 and placement main,
        // printed exactly once.
        assertTrue(Await.printed("UnitySendMessage TapResearch OnTapResearchDidReceiveReward 25|tx-"));
        assertTrue(Await.printed().contains("|coins|3|main\n"));
        assertEquals(1, count("OnTapResearchDidReceiveReward"));
        assertEquals(1, count("OnTapResearchSurveyModalDismissedWithPlacement main"));
    }
}
