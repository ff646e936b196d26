package com.obrorio.android.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Loads the slower parts of the device info on the worker, then runs the task given to load.
 */
public final class DeviceInfoLoader {
	private final Context context;

	public DeviceInfoLoader(Activity activity) {
		// Holds the application context rather than the activity.
		context = activity.getApplicationContext();
	}

	/**
	 * This only posts the task and does not call fill. The task runs once the Worker has started.
	 */
	public void load(Runnable task) {
		Worker.getInstance().post(task);
	}

	public void fill(DeviceInfo info) {
		try {
			info.put("app_version", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			// With org.json, putting null removes the key, so app_version is absent.
			info.put("app_version", null);
		}
	}
}
