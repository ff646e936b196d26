package com.fenlania.internal.util;

import android.util.Log;

import com.fenlania.internal.Services;
import com.fenlania.internal.events.EventBuilder;

/**
 * The SDK's log lines. Info lines are written only in debug mode (TapResearch.setDebugMode).
 */
public final class Logger {
    private static final String TAG = "TRLogTag";
    /**
     * Volatile, so a change made on any thread is seen by the next log call.
     */
    private static volatile boolean debugMode = false;

    private Logger() {
    }

    public static void setDebugMode(boolean debugMode) {
        Logger.debugMode = debugMode;
    }

    public static void logInfo(String message) {
        if (debugMode) {
            Log.i(TAG, message);
        }
    }

    public static void logWarning(String message) {
        // Warnings and errors are always written, whatever the debug mode.
        Log.w(TAG, message);
    }

    public static void logError(String message) {
        Log.e(TAG, message);
    }

    public static void logTaggedError(String tag, String message) {
        Log.e(tag, message);
    }

    /**
     * The exception also goes to the survey server as an event with its stack trace.
     */
    public static void logException(String message, Throwable throwable) {
        Log.e(TAG, message, throwable);
        Services services = Services.getInstance();
        // Before configure there is no application, so the exception is only logged and no event
        // is queued.
        if (services.getContext() != null) {
            services.addEvent(new EventBuilder("exception", services, services.getContext()).setStackTrace(throwable).build());
        }
    }
}
