// Stand-in for the HyprMX ad SDK, of which HyprMxAdapter makes this one call. It prints one line
// of what it received; no ads are shown.
package com.hyprmx.android.sdk;

import android.content.Context;

public final class HyprMX {
    public static void initialize(Context context, String distributorId) {
        System.out.println("HyprMX initialize " + distributorId);
    }
}
