package com.obrorio.android.logging;

import org.json.JSONObject;

/**
 * The lowest android.util.Log priority that the SDK writes; INFO unless the config says otherwise.
 */
public final class LoggerConfig {
	private int level;

	public LoggerConfig(JSONObject config) {
		level = config == null ? 4 : config.optInt("level", 4);
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}
}
