/*
 * Tests Utilities' device lookups under Robolectric: advertising identifier, limit-ad-tracking
 * flag and ISO country code. setUp builds an activity and stores it in UnityPlayer.currentActivity
 * before each test.
 */
package com.nativex.unity;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.telephony.TelephonyManager;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
    }

    @Test
    public void advertisingIdentifierIsTheDevicesOwnAndStays() {
        // The id must be non-null and the same on a second call.
        String id = Utilities.getAdvertisingIdentifier();
        assertNotNull(id);
        assertEquals(id, Utilities.getAdvertisingIdentifier());
    }

    @Test
    public void limitAdTrackingFollowsTheService() {
        // Starts false; after limit_ad_tracking is committed as true in that preferences file, the
        // same call returns true.
        assertFalse(Utilities.isLimitAdTrackingEnabled());
        activity.getSharedPreferences("advertising_id_stand_in", Context.MODE_PRIVATE).edit()
                .putBoolean("limit_ad_tracking", true).commit();
        assertTrue(Utilities.isLimitAdTrackingEnabled());
    }

    @Test
    @Config(qualifiers = "fr-rCA")
    public void countryComesFromTheLocale() {
        // Qualifier fr-rCA gives locale fr_CA, whose country part is CA.
        assertEquals("CA", Utilities.getISOCountryCode());
    }

    @Test
    @Config(qualifiers = "fr")
    public void simCountryOnlyWithPhoneStatePermission() {
        // Qualifier fr has no region; the SIM country be is returned only after READ_PHONE_STATE
        // is granted, and as set, in lower case.
        Application app = activity.getApplication();
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("be");
        assertNull(Utilities.getISOCountryCode());
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        assertEquals("be", Utilities.getISOCountryCode());
    }
}
