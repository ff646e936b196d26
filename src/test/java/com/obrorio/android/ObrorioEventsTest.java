/*
 * Tests the events, rewards, player state and ad adapter calls made through UnityEvent,
 * UnityObrorio, State and Obrorio against ObrorioServer. setUp starts the app with sid-events,
 * waits for the decisions request and calls ObrorioHost.worker(). The helpers share that pattern:
 * event creates an event and calls ObrorioHost.worker() before returning its handle, brainUpdate
 * runs BrainListener.onUpdate as a Worker task, and tracked waits up to five seconds for a POST
 * /track containing given text. Results are read from printed messages and received requests.
 */
package com.obrorio.android;

import android.app.Activity;

import com.obrorio.android.broker.SourceBroker;
import com.obrorio.android.configuration.SourceConfig;
import com.obrorio.android.retry.RetryPolicy;
import com.obrorio.android.store.FileStore;
import com.obrorio.android.unity.State;
import com.obrorio.android.unity.UnityEvent;
import com.obrorio.android.unity.UnityObrorio;
import com.obrorio.android.util.Worker;
import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import standin.ObrorioServer;
import support.Await;
import support.ObrorioHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ObrorioEventsTest {
    @Before
    public void setUp() throws Exception {
        ObrorioHost.initApp("sid-events");
        assertTrue(Await.printed("GET /apps/demo-key/decisions"));
        ObrorioHost.worker();
    }

    private static int event(String name, String params) throws InterruptedException {
        int handle = UnityEvent.staticEventWithName(name, params);
        ObrorioHost.worker();
        return handle;
    }

    /**
     * changes is parsed on the test thread, so bad JSON fails here; a Throwable thrown inside the
     * posted task is only logged by Worker and does not fail the test.
     */
    private static void brainUpdate(String changes, String... eventNames) throws Exception {
        JSONObject json = new JSONObject(changes);
        Worker.getInstance().post(() -> new BrainListener(Obrorio.getInstance()).onUpdate(json, Arrays.asList(eventNames)));
        ObrorioHost.worker();
    }

    /**
     * True once a received POST /track contains text; false after 5000 ms.
     */
    private static boolean tracked(String text) {
        return Await.until(() -> ObrorioServer.received().stream().anyMatch(r -> r.startsWith("POST /track") && r.contains(text)), 5000);
    }

    @Test
    public void eventsAreReusedByNameAndParamsAndWalkTheirOffers() throws Exception {
        // The same name and params give the same handle, different params a new one, and an
        // unknown handle such as 9999 gives -1.
        int handle = event("level_up", "|walk:1|");
        assertEquals(handle, event("level_up", "|walk:1|"));
        assertNotEquals(handle, event("level_up", "|walk:2|"));
        assertEquals(-1, UnityEvent.staticGetOfferCount(9999));

        // Two offers with index 0: previous at 0 stays 0, next moves to 1, and next at the last
        // offer stays 1; an event with no offers has index -1.
        assertEquals(2, UnityEvent.staticGetOfferCount(handle));
        assertEquals(0, UnityEvent.staticPreviousOffer(handle));
        assertEquals(1, UnityEvent.staticNextOffer(handle));
        assertEquals(1, UnityEvent.staticNextOffer(handle));
        assertEquals(1, UnityEvent.staticGetOfferIndex(handle));
        assertEquals(-1, UnityEvent.staticGetOfferIndex(event("no_such_event", "")));
    }

    @Test
    public void partialChangesReachOnlyTheEventsTheyTouch() throws Exception {
        // walked is moved to offer 1 and topUp subscribed to status changes before the update, so
        // the update's effect can be seen on both.
        int walked = event("level_up", "|partial:1|");
        UnityEvent.staticNextOffer(walked);
        int topUp = event("low_balance", "|partial:1|");
        UnityEvent.staticSetOnStatusChange(topUp);
        assertTrue(Await.printed("|event_index:" + topUp + "|is_available:true|"));

        // Only low_balance is named, so its offers become empty and it turns unavailable while
        // walked keeps index 1.
        brainUpdate("{\"events\":{\"low_balance\":{\"offers\":[]}}}", "low_balance");
        assertTrue(Await.printed("|event_index:" + topUp + "|is_available:false|"));
        assertEquals(0, UnityEvent.staticGetOfferCount(topUp));
        assertEquals(1, UnityEvent.staticGetOfferIndex(walked));
        UnityEvent.staticResetOnStatusChange(topUp);
    }

    @Test
    public void brainDecisionsGiveOffersToTheirEvents() throws Exception {
        // quiet_hours gets its single offer from the decisions fetched in setUp.
        assertEquals(1, UnityEvent.staticGetOfferCount(event("quiet_hours", "")));
    }

    @Test
    public void fireOpensTheCurrentFlowOrTellsItIsUnavailable() throws Exception {
        // Firing prints open, OpenFlow with the current offer's flow id, then close, and tracks
        // the params: "|fire:1|" becomes {"fire":"1"}, values as strings.
        int handle = event("level_up", "|fire:1|");
        UnityEvent.staticFire(handle);
        assertTrue(Await.printed("method:DidOpenEvent|delegate_type:events|event_index:" + handle + "|"));
        assertTrue(Await.printed("|method:OpenFlow|delegate_type:events|flow_id:flow-levelup-a|event_index:" + handle + "|"));
        assertTrue(Await.printed("|method:DidCloseEvent|delegate_type:events|event_index:" + handle + "|"));
        assertTrue(tracked("\"params\":{\"fire\":\"1\"},\"offer_index\":0,\"flow_id\":\"flow-levelup-a\",\"app_id\":\"demo-key\",\"sid\":\"sid-events\",\"count\":"));

        // An event with no offers only prints EventIsUnavailable.
        int unavailable = event("no_such_event", "|fire:2|");
        UnityEvent.staticFire(unavailable);
        assertTrue(Await.printed("|method:EventIsUnavailable|delegate_type:events|event_index:" + unavailable + "|"));
    }

    @Test
    public void impressionsAndForegroundTimeGoOutWithTheSessionWhileTrackingIsOn() throws Exception {
        // With tracking off, the seen:0 impression must never be sent; after it is turned on, the
        // seen:1 one is tracked with type impression.
        brainUpdate("{\"tracking\":{\"enabled\":false}}");
        UnityEvent.staticFireImpression(event("store_open", "|seen:0|"));
        brainUpdate("{\"tracking\":{\"enabled\":true}}");
        UnityEvent.staticFireImpression(event("store_open", "|seen:1|"));
        assertTrue(tracked("{\"event\":\"store_open\",\"params\":{\"seen\":\"1\"},\"offer_index\":0,\"flow_id\":\"flow-store\",\"app_id\":\"demo-key\",\"sid\":\"sid-events\",\"type\":\"impression\""));
        assertTrue(ObrorioServer.received().stream().noneMatch(r -> r.contains("\"seen\":\"0\"")));

        // Two pause and resume cycles produce a foreground record.
        ObrorioHost.host.pause().resume().pause().resume();
        assertTrue(tracked("\"app_id\":\"demo-key\",\"sid\":\"sid-events\",\"type\":\"foreground\""));
    }

    @Test
    public void failedTrackingIsRetriedThenKeptUntilTheServerAnswers() throws Exception {
        // The broker writes into data, which the test watches; the retry policy is made short so
        // retries end quickly.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        JSONObject data = new JSONObject();
        SourceBroker broker = new SourceBroker(null, new FileStore(activity), data);
        RetryPolicy policy = new RetryPolicy(null);
        policy.setMultiplier(2.0);
        policy.setBaseDelay(0.05);
        policy.setMaxRetries(2);
        policy.setTimeout(30);
        policy.setInterval(600);
        // Nothing listens on loopback port 1, so each send fails; after the retries the records
        // are kept in data under pending.
        broker.configure(new SourceConfig(new JSONObject("{\"default\":{\"url\":\"http://127.0.0.1:1\"}}"), false), policy);
        broker.send(new JSONArray("[{\"type\":\"kept\"}]"));
        assertTrue(Await.until(() -> data.has("pending"), 5000));

        // Reconfigured to port 18632, the kept record is sent inside a records array and pending
        // is removed.
        broker.configure(new SourceConfig(new JSONObject("{\"default\":{\"url\":\"http://127.0.0.1:18632\"}}"), true), policy);
        assertTrue(tracked("{\"records\":[{\"type\":\"kept\"}]}"));
        assertTrue(!data.has("pending"));
    }

    @Test
    public void touchpointInfoIsGivenAsPairs() throws Exception {
        // Info comes as |key:value| pairs; store_open has none, so the call returns null.
        String info = UnityEvent.staticTouchpointInfo(event("level_up", "|touch:1|"));
        assertTrue(info, info.contains("|title:Level up|") && info.contains("|color:gold|"));
        assertNull(UnityEvent.staticTouchpointInfo(event("store_open", "|touch:1|")));
    }

    @Test
    public void rewardsAreHandedOverOnce() {
        // Rewards are announced at startup; a second staticShowRewards hands over nothing more.
        assertTrue(Await.printed("|method:RewardsAreAvailable|delegate_type:rewards|reward_info:|"));
        assertTrue(UnityObrorio.staticHasRewards());
        UnityObrorio.staticShowRewards();
        UnityObrorio.staticShowRewards();
        assertTrue(Await.printed("|reward:50|rewardId:welcome-gift|method:Rewards|delegate_type:rewards|"));
        assertTrue(Await.printed("|reward:10|rewardId:daily-bonus|method:Rewards|delegate_type:rewards|"));
        // The escaped pipe means RewardsAreAvailable does not match, so only the two Rewards
        // messages count.
        assertEquals(2, Await.printed().split("method:Rewards\\|").length - 1);
        assertTrue(!UnityObrorio.staticHasRewards());
        assertTrue(tracked("\"reward_id\":\"welcome-gift\",\"amount\":50,\"currency\":\"gems\""));
        assertTrue(tracked("{\"count\":0,\"app_id\":\"demo-key\",\"sid\":\"sid-events\",\"type\":\"rewards_open\""));
    }

    @Test
    public void playerStateIsSetAndReadBack() throws Exception {
        // Balances and custom params read back as |key:value| pairs; gender 9 and payer profile -4
        // read back as 0.
        State.staticSetBalance(40, "gems");
        State.staticSetCustomParamValue("clan", "owls");
        State.staticSetAge(31);
        State.staticSetLevel(12);
        State.staticSetGender(2);
        State.staticSetPayerProfile(3);
        assertEquals("|gems:40|", State.staticBalances());
        assertEquals("|clan:owls|", State.staticCustomParams());
        assertEquals(31, State.staticGetAge());
        assertEquals(12, State.staticGetLevel());
        assertEquals(2, State.staticGetGender());
        assertEquals(3, State.staticGetPayerProfile());
        State.staticSetGender(9);
        State.staticSetPayerProfile(-4);
        assertEquals(0, State.staticGetGender());
        assertEquals(0, State.staticGetPayerProfile());

        // Repeating the same low-balance call after ObrorioHost.worker() returns the same handle,
        // whose event has one offer.
        int low = State.staticEventLowBalance("gems", 5, 10);
        ObrorioHost.worker();
        assertEquals(low, State.staticEventLowBalance("gems", 5, 10));
        assertEquals(1, UnityEvent.staticGetOfferCount(low));
    }

    @Test
    public void adAdaptersReachTheVendorSdks() throws Exception {
        // The first ad adapter prints its initialization at startup; the second is configured by
        // initAdColony.
        assertTrue(Await.printed("HyprMX initialize dist-demo"));
        Obrorio2 obrorio = Obrorio.getInstance();
        obrorio.initAdColony(UnityPlayer.currentActivity);
        assertTrue(Await.printed("AdColony configure app-demo [zone-1]"));
        obrorio.adColonyResume(UnityPlayer.currentActivity);
        obrorio.adColonyPause();
        obrorio.setAdColonyUserCustomId("player-9");
        // The three calls must print in that order, one line each.
        assertTrue(Await.printed("AdColony resume android.app.Activity\nAdColony pause\nAdColony custom id player-9"));
    }
}
