package com.obrorio.android;

import com.obrorio.android.adcolony.AdColonyAdapter;

/**
 * Hears the AdColony SDK come up: the factory's configs may now keep AdColony offers.
 */
final class AdColonyListener implements AdColonyAdapter.Listener {
	private final Obrorio2 obrorio;

	AdColonyListener(Obrorio2 obrorio) {
		this.obrorio = obrorio;
	}

	@Override
	public void onReady(AdColonyAdapter adapter) {
		obrorio.logger.info("AdColony ready");
		// With no factory the adapter is not handed over, but the ready message is still logged.
		if (obrorio.eventFactory != null) {
			obrorio.eventFactory.setAdColony(adapter);
		}
	}
}
