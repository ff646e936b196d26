package com.obrorio.android.tracking;

import com.obrorio.android.store.CacheStore;

/**
 * The app id and the sid. The sid is "" until set; with a cache store it is kept there, so it
 * lasts to the next start.
 */
public final class Session {
	private final CacheStore store;
	private String appId;
	private String sid;

	/**
	 * With a null store the sid is held only in memory and starts as "" on every start.
	 */
	public Session(CacheStore store) {
		this.store = store;
		String kept = store == null ? null : store.get("sid");
		sid = kept == null ? "" : kept;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getSid() {
		return sid;
	}

	/**
	 * Every set writes through, so the next Session on the same store reads it back.
	 */
	public void setSid(String sid) {
		this.sid = sid;
		if (store != null) {
			store.put("sid", sid);
		}
	}
}
