/*
 * Three static helpers read device data for the Unity host activity. The advertising ID and the
 * limit-ad-tracking flag come by reflection from the Play Services advertising client. The country
 * code comes from the locale or else from the SIM. No state is shared, and every exception is
 * swallowed, so callers get null or false instead of a throw.
 */
package com.nativex.unity;

import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Method;

public class Utilities
{
    // Play Services classes are looked up by reflection; returns null when they are unavailable.
    public static String getAdvertisingIdentifier()
    {
        String idfa = null;
        try
        {
            Class<?> AdvertisingIdClass = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
            Class<?> AdvertisingIdClassInfo = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient$Info");

            Method getAdvertisingIdInfoMethod = AdvertisingIdClass.getMethod("getAdvertisingIdInfo", Context.class);
            // The receiver is null because getAdvertisingIdInfo is static; the current activity is
            // passed as its context.
            Object info = getAdvertisingIdInfoMethod.invoke(null, UnityPlayer.currentActivity);

            Method getIdMethod = AdvertisingIdClassInfo.getMethod("getId");
            Object objectIdfa = getIdMethod.invoke(info);

            // This check also covers a null ID, which leaves idfa null.
            if(objectIdfa instanceof String)
            {
                idfa = (String)objectIdfa;
            }
        }
        catch(Exception e)
        {

        }

        return idfa;
    }

    public static boolean isLimitAdTrackingEnabled()
    {
        // The default of false means that when Play Services is absent or the lookup fails,
        // tracking is reported as not limited.
        boolean isLimitAdTrackingEnabled = false;

        try
        {
            Class<?> AdvertisingIdClassInfo = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient$Info");
            Class<?> AdvertisingIdClass = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");

            Method getAdvertisingIdInfoMethod = AdvertisingIdClass.getMethod("getAdvertisingIdInfo", Context.class);
            Object info = getAdvertisingIdInfoMethod.invoke(null, UnityPlayer.currentActivity);

            Method isLimitAdTrackingEnabledMethod = AdvertisingIdClassInfo.getMethod("isLimitAdTrackingEnabled");
            Object objectIsLimitAdTrackingEnabled = isLimitAdTrackingEnabledMethod.invoke(info);

            if(objectIsLimitAdTrackingEnabled instanceof Boolean)
            {
                isLimitAdTrackingEnabled = (Boolean)objectIsLimitAdTrackingEnabled;
            }

        }
        catch(Exception e)
        {

        }

        return isLimitAdTrackingEnabled;
    }

    public static String getISOCountryCode()
    {
        String isoCountryCode = null;
        // A null activity makes the call below throw inside the try, so the method returns null.
        Context context = UnityPlayer.currentActivity;
        try
        {
            isoCountryCode = context.getResources().getConfiguration().locale.getCountry();

            // A locale with only a language, such as plain English, gives an empty country string,
            // which takes this branch.
            if(isoCountryCode == null || isoCountryCode.length() == 0)
            {
                // The empty string is reset so that null, not an empty string, is returned when
                // the permission is denied.
                isoCountryCode = null;
                if(context.checkCallingOrSelfPermission(android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
                {
                    TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
                    // Whatever the SIM reports, even an empty string, is returned without a
                    // further check.
                    isoCountryCode = tm.getSimCountryIso();

                }
            }
        }
        catch(Exception e)
        {

        }
        return isoCountryCode;
    }
}
