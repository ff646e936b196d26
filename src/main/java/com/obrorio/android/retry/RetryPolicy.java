package com.obrorio.android.retry;

import org.json.JSONObject;

/**
 * How sending is retried: each retry waits baseDelay seconds times multiplier to the power of the
 * tries so far, up to maxRetries; a request may take timeout seconds; what is still unsent is
 * tried again every interval seconds.
 */
public final class RetryPolicy {
	private double multiplier;
	private double baseDelay;
	private int maxRetries;
	private int timeout;
	private int interval;

	/**
	 * The policy's values are each set by the caller; none is read from the config.
	 */
	public RetryPolicy(JSONObject config) {
	}

	public void setMultiplier(double multiplier) {
		this.multiplier = multiplier;
	}

	public void setBaseDelay(double baseDelay) {
		this.baseDelay = baseDelay;
	}

	public void setMaxRetries(int maxRetries) {
		this.maxRetries = maxRetries;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public void setInterval(int interval) {
		this.interval = interval;
	}

	public long getDelayMillis(int retriesSoFar) {
		// baseDelay 2, multiplier 3, after 2 retries: 2 × 9 × 1000 = 18000 ms. Fractions of a
		// millisecond are cut off, and it is 0 until both values are set.
		return (long) (baseDelay * Math.pow(multiplier, retriesSoFar) * 1000);
	}

	public int getMaxRetries() {
		return maxRetries;
	}

	public int getTimeoutMillis() {
		// The product is an int, so timeouts up to 2147483 seconds fit.
		return timeout * 1000;
	}

	public long getIntervalMillis() {
		// 1000L makes the product a long.
		return interval * 1000L;
	}
}
