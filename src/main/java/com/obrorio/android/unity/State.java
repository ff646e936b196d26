/*
 * Static entry points that let Unity read and change player state held in the shared
 * UnityObrorio.state object. Each method forwards one call inside a try block, prints any
 * exception and returns a fallback: null for the map strings, -1 for age, level and event handle,
 * and the UNKNOWN int for the enum getters. Maps come back as "|key:value|" strings from
 * UnityObrorio.formatUnityMessage. Enums cross the bridge as ints, through getIntValue and
 * resolve.
 */
package com.obrorio.android.unity;

import com.obrorio.android.ObrorioEvent;

import java.util.Map;

public class State {
	private static final String TAG = "UnityObrorio.State";

	/**
	 * Returns null when reading or formatting throws. An empty balance map gives "" instead, so
	 * the two cases can be told apart.
	 */
	public static String staticBalances() {
		String unityMessageBody = null;
		try {
			Map dict = UnityObrorio.state.allBalances();
			unityMessageBody = UnityObrorio.formatUnityMessage(dict);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return unityMessageBody;
	}

	public static String staticCustomParams() {
		String unityMessageBody = null;
		try {
			Map dict = UnityObrorio.state.allCustomParams();
			unityMessageBody = UnityObrorio.formatUnityMessage(dict);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return unityMessageBody;
	}

	/**
	 * The state builds the low-balance event, and registerEvent turns it into a handle.
	 * Registering an event object that is already in the map returns its existing handle, not a
	 * new one.
	 */
	public static int staticEventLowBalance(String currency, int balance, int threshold) {
		int index = -1;
		try {
			ObrorioEvent event = UnityObrorio.state.eventLowBalance(currency, balance, threshold);
			index = UnityObrorio.registerEvent(event);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return index;
	}

	/**
	 * -1 means only that the read threw; the stored age is returned unchanged otherwise.
	 */
	public static int staticGetAge() {
		int age = -1;
		try {
			age = UnityObrorio.state.getAge();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return age;
	}

	public static int staticGetGender() {
		// If the state or its gender can't be read, the int value of Gender.UNKNOWN is returned.
		int gender = com.obrorio.android.State.Gender.UNKNOWN.getIntValue();
		try {
			gender = UnityObrorio.state.getGender().getIntValue();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return gender;
	}

	public static int staticGetLevel() {
		int level = -1;
		try {
			level = UnityObrorio.state.getLevel();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return level;
	}

	public static int staticGetPayerProfile() {
		// Same fallback as the gender getter: the UNKNOWN int is kept if the state or its profile
		// can't be read.
		int profile = com.obrorio.android.State.PayerProfile.UNKNOWN.getIntValue();
		try {
			profile = UnityObrorio.state.getPayerProfile().getIntValue();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return profile;
	}

	public static void staticSetAge(int age) {
		try {
			UnityObrorio.state.setAge(age);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Amount comes first here, but the state setter takes the name first, so the arguments are
	 * swapped on the way through.
	 */
	public static void staticSetBalance(int amount, String name) {
		try {
			UnityObrorio.state.setBalance(name, amount);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void staticSetCustomParamValue(String name, String value) {
		try {
			UnityObrorio.state.setCustomParam(name, value);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Unity sends the int form, which Gender.resolve converts before the setter is called.
	 */
	public static void staticSetGender(int gender) {
		try {
			UnityObrorio.state.setGender(com.obrorio.android.State.Gender.resolve(gender));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void staticSetLevel(int level) {
		try {
			UnityObrorio.state.setLevel(level);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void staticSetPayerProfile(int profile) {
		try {
			// Same int-to-enum conversion as the gender setter, using PayerProfile.resolve.
			UnityObrorio.state.setPayerProfile(com.obrorio.android.State.PayerProfile.resolve(profile));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
