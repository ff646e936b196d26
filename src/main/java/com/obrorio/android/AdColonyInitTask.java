package com.obrorio.android;

/**
 * Starts AdColony on the worker, with the config as it is now.
 */
final class AdColonyInitTask implements Runnable {
	private final Obrorio2 obrorio;

	AdColonyInitTask(Obrorio2 obrorio) {
		this.obrorio = obrorio;
	}

	@Override
	public void run() {
		// The config is read when the task runs, not when it was posted.
		obrorio.adColony.start(obrorio.configSnapshot.getAdColonyConfig(obrorio.eventFactory));
	}
}
