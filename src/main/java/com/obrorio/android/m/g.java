package com.obrorio.android.m;

/**
 * Prepares a reward id for the game: the id as it is, null as "".
 */
public final class g {
	public static final g a = new g();

	public String a(String id) {
		return id == null ? "" : id;
	}
}
