// Stand-in for the AdColony ad SDK, of which AdColonyAdapter makes these few calls. Each call
// prints one line of what it received; no ads are shown.
package com.adcolony.sdk;

import android.app.Activity;

import java.util.Arrays;

public final class AdColony {
    /**
     * AdColony's configure returns a success flag; this one returns nothing.
     */
    public static void configure(Activity activity, String appId, String... zoneIds) {
        System.out.println("AdColony configure " + appId + " " + Arrays.toString(zoneIds));
    }

    public static void resume(Activity activity) {
        System.out.println("AdColony resume " + activity.getClass().getName());
    }

    public static void pause() {
        System.out.println("AdColony pause");
    }

    public static void setCustomId(String customId) {
        System.out.println("AdColony custom id " + customId);
    }
}
