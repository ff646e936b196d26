/*
 * Static bridge functions that Unity calls with an integer event handle. Each one looks up the
 * wrapper through UnityObrorio.getEvent, unwraps the ObrorioEvent and forwards the call. A handle
 * must first come from registerEvent, for example through staticEventWithName. An unknown handle
 * makes the map lookup return null, so the unwrap throws a NullPointerException; it is caught and
 * printed, and the method returns its fallback of -1 or null. Availability changes travel back to
 * Unity later, as "|key:value|" messages sent through UnityObrorio.unitySendMessage.
 */
package com.obrorio.android.unity;

import android.util.Log;

import com.obrorio.android.TouchpointInfo;
import com.obrorio.android.ObrorioEvent;

import java.util.HashMap;
import java.util.Map;

/**
 * Wraps a ObrorioEvent so it can be stored in UnityObrorio's handle map. Unity only ever holds
 * the integer handle.
 */
public class UnityEvent {
	private static final String TAG = "UnityObrorio.Event";
	/**
	 * The wrapped event. registerEvent and getEventIndex match against it by reference.
	 */
	private ObrorioEvent event = null;

	public UnityEvent(ObrorioEvent event) {
		this.event = event;
	}

	/**
	 * data is a "|key:value|" string; for example, "|a:1|b:2|" parses to {a=1, b=2}. A segment
	 * without a colon, or null data, throws before registration, so -1 is returned and the inputs
	 * are logged.
	 */
	public static int staticEventWithName(String name, String data) {
		int index = -1;
		try {
			Map dict = UnityObrorio.parseDictionary(data);
			ObrorioEvent event = UnityObrorio.createEvent(name, dict);
			index = UnityObrorio.registerEvent(event);
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "Data: " + name + " : " + data);
		}
		return index;
	}

	public static void staticFire(int handle) {
		try {
			UnityEvent event = UnityObrorio.getEvent(handle);
			ObrorioEvent tpEvent = event.getTPEvent();
			tpEvent.fire();
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "Data: " + handle);
		}
	}

	public static void staticFireImpression(int handle) {
		try {
			UnityEvent event = UnityObrorio.getEvent(handle);
			ObrorioEvent tpEvent = event.getTPEvent();
			tpEvent.fireImpression();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * -1 is this bridge's failure value; the event's own count is returned as is otherwise.
	 */
	public static int staticGetOfferCount(int handle) {
		int count = -1;
		try {
			UnityEvent event = UnityObrorio.getEvent(handle);
			ObrorioEvent tpEvent = event.getTPEvent();
			count = tpEvent.getOfferCount();
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "Data: " + handle);
		}
		return count;
	}

	public static int staticGetOfferIndex(int handle) {
		int index = -1;
		try {
			UnityEvent event = UnityObrorio.getEvent(handle);
			ObrorioEvent tpEvent = event.getTPEvent();
			index = tpEvent.getOfferIndex();
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "Data: " + handle);
		}
		return index;
	}

	/**
	 * The handler body is empty, so this call sends nothing back to Unity.
	 */
	public static void staticIsAvailable(final int handle) {
		try {
			UnityEvent event = UnityObrorio.getEvent(handle);
			final ObrorioEvent tpEvent = event.getTPEvent();

			tpEvent.isAvailable(new ObrorioEvent.AvailabilityHandler() {
				public void onAvailabilityDetermined(boolean availabilityFlag) {
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns whatever index the event reports after advancing, or -1 if the handle lookup or the
	 * call throws.
	 */
	public static int staticNextOffer(int handle) {
		int index = -1;
		try {
			UnityEvent event = UnityObrorio.getEvent(handle);
			ObrorioEvent tpEvent = event.getTPEvent();
			index = tpEvent.nextOffer();
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "Data: " + handle);
		}
		return index;
	}

	public static int staticPreviousOffer(int handle) {
		int index = -1;
		try {
			UnityEvent event = UnityObrorio.getEvent(handle);
			ObrorioEvent tpEvent = event.getTPEvent();
			index = tpEvent.previousOffer();
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "Data: " + handle);
		}
		return index;
	}

	/**
	 * Passing null removes the handler installed by staticSetOnStatusChange.
	 */
	public static void staticResetOnStatusChange(int handle) {
		try {
			UnityEvent event = UnityObrorio.getEvent(handle);
			ObrorioEvent tpEvent = event.getTPEvent();
			tpEvent.setOnStatusChange(null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void staticSetOnStatusChange(final int handle) {
		try {
			UnityEvent event = UnityObrorio.getEvent(handle);
			final ObrorioEvent tpEvent = event.getTPEvent();

			// handle is final so the anonymous handler can capture it and report it without a
			// reverse lookup.
			ObrorioEvent.AvailabilityHandler handler = new ObrorioEvent.AvailabilityHandler() {
				// Reports the captured handle rather than looking it up again. For example:
				// "|event_index:3|is_available:true|...", with keys in HashMap order.
				public void onAvailabilityDetermined(boolean availabilityFlag) {
					Map dict = new HashMap();
					dict.put("delegate_type", "events");
					dict.put("method", "EventOnMakeAvailable");
					dict.put("event_index", "" + handle);
					dict.put("is_available", "" + availabilityFlag);

					// If no delegate object has been registered yet, unitySendMessage returns
					// early and this notification is lost.
					UnityObrorio.unitySendMessage(UnityObrorio.formatUnityMessage(dict));
				}
			};
			tpEvent.setOnStatusChange(handler);
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "Data: " + handle);
		}
	}

	/**
	 * Returns null when the event has no touchpoint info or anything throws. Otherwise it returns
	 * the info map in "|key:value|" form.
	 */
	public static String staticTouchpointInfo(int handle) {
		String unityMessageBody = null;
		try {
			UnityEvent event = UnityObrorio.getEvent(handle);
			ObrorioEvent tpEvent = event.getTPEvent();
			// This log line already dereferences tpEvent, so an unknown handle fails here, before
			// the touchpoint lookup.
			Log.d(TAG, "TPI Found event " + tpEvent + " " + tpEvent.getFullName());

			TouchpointInfo tinfo = tpEvent.getTouchpointInfo();
			if (tinfo != null) {
				Log.d(TAG, "TPI Found TPI " + tinfo);
				unityMessageBody = UnityObrorio.formatUnityMessage(tinfo.getMap());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return unityMessageBody;
	}

	public ObrorioEvent getTPEvent() {
		return this.event;
	}
}
