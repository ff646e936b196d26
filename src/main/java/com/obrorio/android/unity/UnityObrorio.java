/*
 * Extends Obrorio to act as the Unity plugin's static entry point and as the SDK's event and
 * rewards listener. Events exposed to Unity live in a static map from an increasing integer handle
 * to a UnityEvent wrapper. registerEvent issues the handles, and getEventIndex maps SDK callbacks
 * back to them by reference. Callbacks become "|key:value|" strings through formatUnityMessage and
 * go through UnitySendMessage to the object named by staticRegisterUnityDelegate; nothing is
 * delivered until that name is set. staticInitApp starts the SDK with Unity's current activity and
 * installs the lazily created singleton as both listeners.
 */
package com.obrorio.android.unity;

import android.app.Activity;
import android.util.Log;

import com.obrorio.android.Obrorio;
import com.obrorio.android.ObrorioEvent;
import com.obrorio.android.rewards.RewardId;
import com.unity3d.player.UnityPlayer;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class UnityObrorio extends Obrorio implements Obrorio.EventListener, Obrorio.RewardsListener {
	private static final String TAG = "UnityObrorio";
	private static Collection allEvents;
	/**
	 * Incremented before each new handle is stored, so the first handle is 1 and -1 can serve as
	 * "not found".
	 */
	private static int eventCounter = 0;
	/**
	 * Maps integer handles to UnityEvent wrappers. A ObrorioEvent is matched by reference, not by
	 * equals.
	 */
	private static Map<Integer, UnityEvent> tpEventMap = new HashMap<>();
	private static UnityObrorio instance;
	private static boolean brainVerbosity;
	protected static String unityDelegateObject = null;

	/**
	 * HashMap.values() is a live view, so later registrations show up in the returned collection.
	 */
	public static Collection getAllEvents() {
		return tpEventMap.values();
	}

	public static Set getConfigEventNames() {
		return getInstance().getEventNames();
	}

	public static Activity getCurrentActivity() {
		return UnityPlayer.currentActivity;
	}

	static UnityEvent getEvent(Integer key) {
		return tpEventMap.get(key);
	}

	/**
	 * Linear scan by identity. An object that never went through registerEvent gives -1, and the
	 * callbacks below forward that to Unity as event_index.
	 */
	static int getEventIndex(ObrorioEvent object) {
		Set<Integer> keys = tpEventMap.keySet();
		int index = -1;
		for (Integer key : keys) {
			if (tpEventMap.get(key).getTPEvent() == object) {
				index = key;
				break;
			}
		}
		return index;
	}

	/**
	 * Created on first use. staticInitApp passes this same instance as both the event listener and
	 * the rewards listener.
	 */
	static UnityObrorio getUnityInstance() {
		if (instance == null) {
			instance = new UnityObrorio();
		}
		return instance;
	}

	/**
	 * Splits on '|' first and then each segment on ':'. For example, "|level:3|name:x|" splits
	 * into ["", "level:3", "name:x"], and the empty segment is skipped. Only the text between the
	 * first and second colon is kept as the value, so "t:1:2" stores t=1. A segment without a
	 * colon throws ArrayIndexOutOfBoundsException. A repeated key keeps its last value.
	 */
	static Map parseDictionary(String string) {
		String[] pairs = string.split("\\|");
		Log.d("UnityObrorio", "PARSED STRING ON NATIVE : " + Arrays.toString(pairs));
		Map dict = new HashMap();

		for (String pair : pairs) {
			if (pair.length() > 0 && !pair.equals("|")) {
				String[] keyvals = pair.split(":");
				dict.put(keyvals[0], keyvals[1]);
				Log.d("UnityObrorio", "KEY VAL PAIR : " + keyvals);
			}
		}
		Log.d("UnityObrorio", "PARSED DICT : " + dict);
		return dict;
	}

	public UnityObrorio() {
		Log.d("this", "" + this);
	}

	/**
	 * Identity check first: registering the same object again returns its old handle. Otherwise a
	 * fresh wrapper gets the next counter value; for example, two new events get 1 and then 2, and
	 * re-registering the first returns 1.
	 */
	public static int registerEvent(ObrorioEvent object) {
		Set<Integer> keys = tpEventMap.keySet();
		for (Integer key : keys) {
			UnityEvent evt = tpEventMap.get(key);
			if (evt.getTPEvent() == object) {
				Log.d(TAG, "(FOUND) Registered event " + eventCounter + " to obj " + object);
				return key;
			}
		}

		eventCounter++;
		UnityEvent evt = new UnityEvent(object);
		tpEventMap.put(eventCounter, evt);
		Log.d(TAG, "Registered event " + eventCounter + " to obj " + object + " " + evt);
		return eventCounter;
	}

	public static String staticGetAppKey() {
		String key = null;
		try {
			// Makes sure the singleton exists before the key is read.
			getUnityInstance();
			key = getAppKey();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return key;
	}

	public static String staticGetSdkVersion() {
		return sdkVersion;
	}

	public static String staticGetSid() {
		try {
			return getSid();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public static boolean staticHasRewards() {
		boolean result = false;
		try {
			result = hasRewards();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	public static void staticInitApp(String key) {
		// Initialises without a session id.
		staticInitApp(key, null);
	}

	public static void staticInitApp(String key, String sid) {
		Log.d(TAG, "staticInitApp key " + key + " sid " + sid);
		try {
			// The SDK is initialised with the activity Unity currently shows, and only then are
			// the listeners attached.
			UnityObrorio.initApp(getCurrentActivity(), key, sid);
			setEventListener(getUnityInstance());
			setRewardsListener(getUnityInstance());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void staticRegisterUnityDelegate(String name) {
		try {
			Log.d(TAG, "staticRegisterUnityDelegate");
			// Name of the Unity GameObject that receives every callback message; while it is null,
			// all messages are dropped.
			unityDelegateObject = name;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void staticSetSid(String newSid) {
		try {
			UnityObrorio.setSid(newSid);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void staticSetVerboseBrain(boolean verbose) {
		try {
			// Only logs; the flag is not applied
			Log.d(TAG, "brain verbosity");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void staticSetVerboseLogging(boolean verbose) {
		try {
			Log.d(TAG, "verbosity");
			UnityObrorio.setVerbosity(verbose);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void staticShowRewards() {
		try {
			UnityObrorio.showRewards();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// PUSH METHOD CALLS TO THE GAME
	static void unitySendMessage(String body) {
		Log.d(TAG, "unity send message: " + body);
		if (unityDelegateObject == null) {
			return;
		}
		if (body == null) {
			return; // no message body
		}
		// Unity calls the method "handleMessage" on the delegate object, with the formatted string
		// as its argument.
		UnityPlayer.UnitySendMessage(unityDelegateObject, "handleMessage", body);
	}

	/**
	 * For example, {method=Rewards, reward=5} becomes "|method:Rewards|reward:5|" in HashMap
	 * iteration order, and an empty map gives "". Each value is cast to String, so a non-String
	 * value throws ClassCastException; a null value is written as the text "null".
	 */
	static String formatUnityMessage(Map dict) {
		String messageBody = null;
		if (dict.size() == 0) {
			messageBody = "";
		} else {
			StringBuffer sb = new StringBuffer();
			for (String key : (Set<String>) dict.keySet()) {
				sb.append("|" + key + ":" + (String) dict.get(key));
			}
			sb.append("|");
			messageBody = sb.toString();
		}
		return messageBody;
	}

	@Override
	public void onClosed(ObrorioEvent object) {
		Log.d(TAG, "onClosed " + (object == null ? null : object.getFullName()));
		// -1 when the closed event was never registered through this bridge.
		int index = getEventIndex(object);
		Map dict = new HashMap();
		dict.put("delegate_type", "events");
		dict.put("method", "DidCloseEvent");
		dict.put("event_index", "" + index);

		unitySendMessage(formatUnityMessage(dict));
	}

	@Override
	public void onReward(String id, int amount) {
		Log.d(TAG, "onReward");
		Map dict = new HashMap();
		dict.put("delegate_type", "rewards");
		dict.put("method", "Rewards");
		// The SDK's reward id is passed through RewardId.INSTANCE.forGame before it is sent.
		dict.put("rewardId", RewardId.INSTANCE.forGame(id));
		dict.put("reward", "" + amount);

		unitySendMessage(formatUnityMessage(dict));
	}

	@Override
	public void onRewardAvailable() {
		Log.d(TAG, "onRewardAvailable");
		Map dict = new HashMap();
		dict.put("delegate_type", "rewards");
		dict.put("method", "RewardsAreAvailable");
		dict.put("reward_info", "");

		unitySendMessage(formatUnityMessage(dict));
	}

	@Override
	public void onUnavailable(ObrorioEvent object) {
		Log.d(TAG, "onUnavailable " + (object == null ? null : object.getFullName()));
		int index = getEventIndex(object);
		Map dict = new HashMap();
		dict.put("delegate_type", "events");
		dict.put("method", "EventIsUnavailable");
		dict.put("event_index", "" + index);

		unitySendMessage(formatUnityMessage(dict));
	}

	@Override
	public void openFlow(ObrorioEvent object, String flowId) {
		Log.d(TAG, "openFlow " + (object == null ? null : object.getFullName()));
		// A null flowId appears in the message as "flow_id:null".
		int index = getEventIndex(object);
		Map dict = new HashMap();
		dict.put("delegate_type", "events");
		dict.put("method", "OpenFlow");
		dict.put("flow_id", flowId);
		dict.put("event_index", "" + index);

		unitySendMessage(formatUnityMessage(dict));
	}

	@Override
	public boolean shouldOpen(ObrorioEvent object) {
		Log.d(TAG, "shouldOpen " + (object == null ? null : object.getFullName()));
		int index = getEventIndex(object);
		Map dict = new HashMap();
		dict.put("delegate_type", "events");
		dict.put("method", "DidOpenEvent");
		dict.put("event_index", "" + index);

		unitySendMessage(formatUnityMessage(dict));
		// Unity is notified, but the result is fixed at true, so the game cannot stop the event
		// from opening.
		return true;
	}
}
