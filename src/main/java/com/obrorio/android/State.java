/*
 * Holds the player's attributes that the game sets, with every field access guarded by the
 * instance lock. The maps are handed out as copies, so callers can't change them and don't see
 * later updates. It also builds the low-balance event through Obrorio's static face.
 */
package com.obrorio.android;

import java.util.HashMap;
import java.util.Map;

/**
 * The player's state as the game sets it: balances, custom params, age, gender, level and payer
 * profile.
 */
public class State {
	/**
	 * Each gender carries a number, used by resolve, and a one-letter code.
	 */
	public enum Gender {
		UNKNOWN(0, 'u'), MALE(1, 'm'), FEMALE(2, 'f');

		private final int intValue;
		private final char configChar;

		Gender(int intValue, char configChar) {
			this.intValue = intValue;
			this.configChar = configChar;
		}

		public int getIntValue() {
			return intValue;
		}

		public char getConfigChar() {
			return configChar;
		}

		/**
		 * Scans the values for a matching number; any unlisted number, such as 5 or -1, falls back
		 * to UNKNOWN.
		 */
		public static Gender resolve(int value) {
			for (Gender gender : values()) {
				if (gender.intValue == value) {
					return gender;
				}
			}
			return UNKNOWN;
		}
	}

	public enum PayerProfile {
		UNKNOWN(0), NON_PAYER(1), PAYER(2), BIG_PAYER(3);

		private final int intValue;

		PayerProfile(int intValue) {
			this.intValue = intValue;
		}

		public int getIntValue() {
			return intValue;
		}

		/**
		 * Same lookup for profiles: 3 resolves to BIG_PAYER, while 4 or any other unlisted number
		 * resolves to UNKNOWN.
		 */
		public static PayerProfile resolve(int value) {
			for (PayerProfile profile : values()) {
				if (profile.intValue == value) {
					return profile;
				}
			}
			return UNKNOWN;
		}
	}

	private final Map<String, String> balances = new HashMap<>();
	private final Map<String, String> customParams = new HashMap<>();
	/**
	 * Age and level both start at -1 until the game sets them.
	 */
	private int age = -1;
	private int level = -1;
	private Gender gender = Gender.UNKNOWN;
	private PayerProfile payerProfile = PayerProfile.UNKNOWN;

	public synchronized Map<String, String> allBalances() {
		return new HashMap<>(balances);
	}

	public synchronized void setBalance(String currency, int amount) {
		// Amounts are kept as decimal text, so setBalance("gold", 50) stores "50"; a later call
		// for the same currency replaces it.
		balances.put(currency, Integer.toString(amount));
	}

	public synchronized Map<String, String> allCustomParams() {
		return new HashMap<>(customParams);
	}

	public synchronized void setCustomParam(String name, String value) {
		customParams.put(name, value);
	}

	public synchronized int getAge() {
		return age;
	}

	public synchronized void setAge(int age) {
		this.age = age;
	}

	public synchronized int getLevel() {
		return level;
	}

	public synchronized void setLevel(int level) {
		this.level = level;
	}

	public synchronized Gender getGender() {
		return gender;
	}

	public synchronized void setGender(Gender gender) {
		this.gender = gender;
	}

	public synchronized PayerProfile getPayerProfile() {
		return payerProfile;
	}

	public synchronized void setPayerProfile(PayerProfile payerProfile) {
		this.payerProfile = payerProfile;
	}

	/**
	 * The "low_balance" event of a currency, with its balance and the threshold it fell to.
	 */
	public ObrorioEvent eventLowBalance(String currency, int balance, int threshold) {
		// The values keep their types in the map, with balance and threshold as Integer. They go
		// to createEvent, which makes the event on the shared instance.
		Map<String, Object> params = new HashMap<>();
		params.put("currency", currency);
		params.put("balance", balance);
		params.put("threshold", threshold);
		return Obrorio.createEvent("low_balance", params);
	}
}
