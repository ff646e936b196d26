/*
 * Keeps Serializable objects in the app's default SharedPreferences as Base64 text of their Java
 * serialization bytes, and reads them back cast to a requested class. Both methods reach the
 * preferences through the application from Services; when it is absent they log an error and do
 * nothing. A read that fails to decode, deserialize or cast overwrites the entry through put with
 * a serialized null, so later reads return null without failing again.
 */
package com.fenlania.internal.config;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.util.Base64;

import com.fenlania.internal.Services;
import com.fenlania.internal.util.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Android Preferences helper class
 */
public final class Prefs {

    private Prefs() {
    }

    /**
     * Get Serializable object from preferences
     * @param key Preference key
     * @param type Object class
     * @param <T> Generic return type
     * @return Object from preferences (null if not found)
     */
    public static <T> T get(@NonNull String key, Class<T> type) {
        T result = null;

        Application app = Services.getInstance().getContext();
        if (app == null) {
            Logger.logError("main application is missing");
            return null;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app.getApplicationContext());
        // An absent key comes back as "", which skips decoding and returns null.
        String data = prefs.getString(key, "");

        if (!data.equals("")) {
            try {
                byte[] byteObj = Base64.decode(data, Base64.DEFAULT);
                ByteArrayInputStream byteIs = new ByteArrayInputStream(byteObj);
                ObjectInputStream objIs = new ObjectInputStream(byteIs);
                Object objData = objIs.readObject();
                byteIs.close();
                objIs.close();

                // A stored object of another class makes cast throw, for example a String read
                // with Integer.class. The catch below then overwrites the entry. A stored null
                // casts to null without error.
                result = type.cast(objData);
            } catch (Exception e) {
                // Broken data
                put(key, null);
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Store Serializable object in preferences
     * @param key Preference key
     * @param serializable Object to store
     */
    public static synchronized void put(@NonNull String key, Serializable serializable) {
        Application app = Services.getInstance().getContext();
        if (app == null) {
            Logger.logError("main application is missing");
            return;
        }
        // Each call fetches the default preferences again, so no handle is cached between calls.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app.getApplicationContext());
        SharedPreferences.Editor editor = prefs.edit();
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try {
            ObjectOutputStream objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
            objectOutputStream.writeObject(serializable);
            byte data[] = byteArrayOutputStream.toByteArray();
            objectOutputStream.close();
            byteArrayOutputStream.close();

            // Base64.DEFAULT output may contain line breaks, and get decodes with the same flag.
            editor.putString(key, Base64.encodeToString(data, Base64.DEFAULT));
            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so a get right after sees the new value.
            editor.apply();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
