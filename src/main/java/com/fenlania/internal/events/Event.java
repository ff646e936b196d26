/*
 * Captures one reportable event with its creation time, device identifier and package name. It
 * turns into the JSON object that goes into the Events request's list.
 */
package com.fenlania.internal.events;

import android.content.Context;

import com.fenlania.internal.Services;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * An event that the SDK reports to the survey server. Type 0 marks a crash.
 */
public class Event implements Serializable {
    private static final long serialVersionUID = -3323456310952371284L;
    private final String name;
    private final int type;
    private final long timestamp;
    private final String deviceIdentifier;
    private final String packageName;
    private String details;

    /**
     * Reads the device identifier at creation, so an event made before configure carries null.
     */
    public Event(String name, Services sdk, Context context) {
        this.name = name;
        // Only the name crash gives type 0; every other name gives 1.
        this.type = "crash".equals(name) ? 0 : 1;
        this.timestamp = System.currentTimeMillis();
        this.deviceIdentifier = sdk.getDeviceIdentifier();
        this.packageName = context.getPackageName();
    }

    public void setDetails(String details) {
        this.details = details;
    }

    public int getType() {
        return type;
    }

    public JSONObject toJson() throws JSONException {
        // JSONObject.put with a null value removes the key, so details is left out when none was
        // set.
        return new JSONObject().put("name", name).put("type", type).put("timestamp", timestamp)
                .put("device_identifier", deviceIdentifier).put("package_name", packageName).put("details", details);
    }
}
