package support;

import android.app.Activity;

import com.obrorio.android.unity.UnityObrorio;
import com.obrorio.android.util.Worker;
import com.unity3d.player.UnityPlayer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.ObrorioServer;

import static org.junit.Assert.assertTrue;

/**
 * Starts the events SDK once through its Unity bridge, against the server stand-in, and waits
 * for the SDK's worker.
 */
public final class ObrorioHost {
    /**
     * Static, so the SDK is started once per JVM. Later calls only wait, and any sid they pass is
     * ignored.
     */
    private static boolean started;
    /**
     * The activity that the SDK was started with. Each test has an Application of its own, and the
     * SDK follows the lifecycle of the first one's activities.
     */
    public static ActivityController<Activity> host;

    private ObrorioHost() {
    }

    public static void initApp(String sid) throws Exception {
        if (!started) {
            started = true;
            ObrorioServer.start(18632, "stubs/data/obrorio-server.json");
            host = Robolectric.buildActivity(Activity.class).setup();
            // The bridge's static calls take no activity, so the host activity is published
            // through UnityPlayer before initApp.
            UnityPlayer.currentActivity = host.get();
            UnityObrorio.staticRegisterUnityDelegate("Delegate");
            UnityObrorio.staticInitApp("demo-key", sid);
        }
        // This runs on every call, so each test starts only after the config has loaded.
        assertTrue(Await.until(() -> UnityObrorio.getConfigEventNames().contains("level_up"), 5000));
        worker();
    }

    /**
     * Returns once the worker has run what was posted to it before.
     */
    public static void worker() throws InterruptedException {
        // This holds only if the worker runs posts one at a time and in order. The latch then
        // opens after everything posted before it.
        CountDownLatch worked = new CountDownLatch(1);
        Worker.getInstance().post(worked::countDown);
        // The test fails if the worker has not reached the latch within 5 s.
        assertTrue(worked.await(5, TimeUnit.SECONDS));
    }
}
