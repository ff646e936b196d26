package com.obrorio.android;

import com.obrorio.android.util.DeviceInfo;
import com.obrorio.android.util.DeviceInfoLoader;

/**
 * Completes the device info, hands it to the data model, then runs the next task.
 */
final class DeviceInfoTask implements Runnable {
	private final Obrorio2 obrorio;
	private final DeviceInfo deviceInfo;
	private final DeviceInfoLoader loader;
	private final Runnable next;

	DeviceInfoTask(Obrorio2 obrorio, DeviceInfo deviceInfo, DeviceInfoLoader loader, Runnable next) {
		this.obrorio = obrorio;
		this.deviceInfo = deviceInfo;
		this.loader = loader;
		this.next = next;
	}

	@Override
	public void run() {
		// The device info is filled first, so the data model gets complete info. The next task
		// runs only after that, on the same thread.
		loader.fill(deviceInfo);
		obrorio.dataModel.setDeviceInfo(deviceInfo.toJson());
		next.run();
	}
}
