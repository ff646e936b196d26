package com.obrorio.android;

/**
 * Starts HyprMX on the worker, with the config as it is now.
 */
final class HyprMxInitTask implements Runnable {
	private final Obrorio2 obrorio;

	HyprMxInitTask(Obrorio2 obrorio) {
		this.obrorio = obrorio;
	}

	@Override
	public void run() {
		// The config is read when the task runs, not when it was posted.
		obrorio.hyprMX.start(obrorio.configSnapshot.getHyprMxConfig(obrorio.eventFactory));
	}
}
