/*
 * Builds an Event from a name, services object and context, plus optional text details. setDetails
 * and setStackTrace both write the same field, so whichever runs last before build decides the
 * details.
 */
package com.fenlania.internal.events;

import android.content.Context;
import android.support.annotation.NonNull;

import com.fenlania.internal.Services;

import java.io.PrintWriter;
import java.io.StringWriter;

public class EventBuilder {
    private final Services sdk;
    private final String eventName;
    private final Context context;
    private String details;

    public EventBuilder(String eventName, Services sdk, @NonNull Context context) {
        this.eventName = eventName;
        this.sdk = sdk;
        this.context = context;
    }

    public Event build() {
        Event event =  new Event(this.eventName, this.sdk, this.context);
        // Null or empty details are never passed to the Event, so setDetails("") behaves the same
        // as not calling it.
        if(details != null && details.length() > 0){
            event.setDetails(details);
        }

        return event;
    }

    public EventBuilder setDetails(String details) {
        this.details = details;
        return  this;
    }

    public EventBuilder setStackTrace(Throwable throwable) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        // The full printed trace, including any cause chain, becomes the details text.
        throwable.printStackTrace(pw);
        this.details = sw.toString();

        return this;
    }
}
