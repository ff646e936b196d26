package com.obrorio.android.logging;

import android.util.Log;

import org.json.JSONObject;

/**
 * The lowest android.util.Log priority that the SDK writes; INFO unless set.
 */
public final class LoggerConfig {
	private int level = Log.INFO;

	/**
	 * The argument isn't read; the level stays INFO until setLevel.
	 */
	public LoggerConfig(JSONObject config) {
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}
}
