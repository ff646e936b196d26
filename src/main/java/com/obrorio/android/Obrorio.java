/*
 * Gives the app static calls that forward to one Obrorio2 made when the class loads. It also
 * adapts the app's EventListener to the SDK's Event.Listener, so the app sees ObrorioEvent handles
 * instead of internal events.
 */
package com.obrorio.android;

import android.app.Activity;

import com.obrorio.android.event.Event;
import com.obrorio.android.rewards.Rewards;

import java.util.Map;

/**
 * The SDK's static face, over one Obrorio2.
 */
public class Obrorio {
	public static String sdkVersion = Obrorio2.getSdkVersion();
	public static State state = new State();
	/**
	 * Created once at class load; every static call below goes to this same instance.
	 */
	private static final Obrorio2 instance = new Obrorio2();

	public interface EventListener {
		boolean shouldOpen(ObrorioEvent event);

		void openFlow(ObrorioEvent event, String flowId);

		void onClosed(ObrorioEvent event);

		void onUnavailable(ObrorioEvent event);
	}

	public interface RewardsListener extends Rewards.Listener {
	}

	public static Obrorio2 getInstance() {
		return instance;
	}

	public static void initApp(Activity activity, String appKey, String sid) {
		instance.initApp(activity, appKey, sid);
	}

	public static ObrorioEvent createEvent(String name, Map info) {
		return instance.createEvent(name, info);
	}

	/**
	 * The app key is read back as the instance's app id.
	 */
	public static String getAppKey() {
		return instance.getAppId();
	}

	public static String getSid() {
		return instance.getSid();
	}

	public static void setSid(String sid) {
		instance.setSid(sid);
	}

	public static boolean hasRewards() {
		return instance.isRewardsAvailable();
	}

	public static void showRewards() {
		instance.openRewards();
	}

	public static void setVerbosity(boolean verbose) {
		instance.setVerbose(verbose);
	}

	public static void setRewardsListener(RewardsListener listener) {
		instance.setRewardsListener(listener);
	}

	/**
	 * The listener hears the events through their handles: whether one may open, the flow of its
	 * current offer, its closing, and a fire while it was unavailable.
	 */
	public static void setEventListener(final EventListener listener) {
		// Of the event messages, only "unavailable" reaches the app; any other message is dropped
		// here.
		instance.setEventListener(new Event.Listener() {
			@Override
			public void onEventMessage(Event event, String message) {
				if (message.equals("unavailable")) {
					listener.onUnavailable(handle(event));
				}
			}

			@Override
			public boolean canOpen(Event event) {
				return listener.shouldOpen(handle(event));
			}

			@Override
			public void onEventOpened(Event event) {
				listener.openFlow(handle(event), event.getFlowId());
			}

			@Override
			public void onEventClosed(Event event) {
				listener.onClosed(handle(event));
			}
		});
	}

	/**
	 * Reuses the handle already attached to the event. Otherwise the new ObrorioEvent attaches
	 * itself as the event's parent in its constructor, so later callbacks for the same event get
	 * this same handle.
	 */
	private static ObrorioEvent handle(Event event) {
		ObrorioEvent parent = (ObrorioEvent) event.getParent();
		return parent != null ? parent : new ObrorioEvent(event);
	}
}
