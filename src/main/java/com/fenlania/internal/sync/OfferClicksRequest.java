/*
 * Builds the app_session_offers request under the fixed identifier "Clicks" with no listener; it
 * prepares with defaults only and sends the device player id and app session id.
 */
package com.fenlania.internal.sync;

import com.fenlania.internal.Services;

public class OfferClicksRequest extends Request {
	
	private static final long serialVersionUID = 3567146327497038948L;

	public OfferClicksRequest() {
		
		super("Clicks", "app_session_offers", null);
	}
	
	@Override
	public void prepare() {
		
		prepareDefaults();
	}
	
	@Override
	public void addParameters() {
		
		addDevicePlayerIdParameter();
		addAppSessionIdParameter();
	}
		
	// Blocked while a required id is missing and the matching state reports status 0
	@Override
	public boolean isBlocked() {
		
		// && binds tighter than ||, so either unmet id/state pair on its own blocks the request.
		return getParameter("device_player_id") == null && Services.getInstance().getDevicePlayerState().getStatus() == 0 ||
				getParameter("app_session_id") == null && Services.getInstance().getAppSessionState().getStatus() == 0;
	}
}
