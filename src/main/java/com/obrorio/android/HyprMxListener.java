package com.obrorio.android;

import com.obrorio.android.hyprmx.HyprMxAdapter;

/**
 * Hears the HyprMX SDK come up: the factory's configs may now keep HyprMX offers.
 */
final class HyprMxListener implements HyprMxAdapter.Listener {
	private final Obrorio2 obrorio;

	HyprMxListener(Obrorio2 obrorio) {
		this.obrorio = obrorio;
	}

	@Override
	public void onReady(HyprMxAdapter adapter) {
		obrorio.logger.info("HyprMX ready");
		// With no factory the adapter is not handed over, but the ready message is still logged.
		if (obrorio.eventFactory != null) {
			obrorio.eventFactory.setHyprMx(adapter);
		}
	}
}
