/*
 * Writes log lines through android.util.Log under one tag, prefixing each with its owner's name; a
 * line is written only when its priority is at least the level of the one shared LoggerConfig, so
 * setConfig changes every logger at once.
 */
package com.obrorio.android.logging;

import android.util.Log;

/**
 * The SDK's log lines, under the tag "Obrorio", each with its owner's name. One LoggerConfig holds
 * for every logger.
 */
public final class Logger {
	private static final String TAG = "Obrorio";
	private static volatile LoggerConfig config = new LoggerConfig(null);
	private final String owner;

	private Logger(String owner) {
		this.owner = owner;
	}

	public static Logger getLogger() {
		return new Logger("Obrorio");
	}

	public static void setConfig(LoggerConfig loggerConfig) {
		config = loggerConfig;
	}

	/**
	 * The owner is the object's simple class name, which is empty for an anonymous class; the
	 * logger this is called on stays as it was.
	 */
	public Logger forOwner(Object object) {
		return new Logger(object.getClass().getSimpleName());
	}

	private void write(int priority, String message, Throwable throwable) {
		if (priority >= config.getLevel()) {
			Log.println(priority, TAG, owner + ": " + message + (throwable == null ? "" : "\n" + Log.getStackTraceString(throwable)));
		}
	}

	public void debug(String message) {
		write(Log.DEBUG, message, null);
	}

	public void dump(String label, Object value) {
		write(Log.DEBUG, label + " = " + value, null);
	}

	public void info(String message) {
		write(Log.INFO, message, null);
	}

	public void warn(String message) {
		write(Log.WARN, message, null);
	}

	public void error(Throwable throwable) {
		write(Log.ERROR, String.valueOf(throwable), throwable);
	}
}
