package com.obrorio.android.rewards;

/**
 * Prepares a reward id for the game: the id as it is, null as "".
 */
public final class RewardId {
	public static final RewardId INSTANCE = new RewardId();

	public String forGame(String id) {
		// The game never gets null; a null id and "" look the same to it.
		return id == null ? "" : id;
	}
}
