/*
 * Builds the device_players request, which sends the app parameters, the device identifier from
 * Services and a fixed version string; the caller supplies the request identifier and listener.
 */
package com.fenlania.internal.sync;

import com.fenlania.internal.network.RequestListener;
import com.fenlania.internal.Services;

public class DevicePlayerRequest extends Request {
	
	private static final long serialVersionUID = -5819399172570269157L;
	
	public DevicePlayerRequest(String identifier, RequestListener listener) {
		
		super(identifier, "device_players", listener);
	}
	
	@Override
	public void addParameters() {
		
		addAppParameters();
		putParameter("device_identifier", Services.getInstance().getDeviceIdentifier());
		// The same version literal that VersionRequest sends.
		putParameter("version", "1.4.0");
	}
		
	// Blocked until a device identifier is available
	@Override
	public boolean isBlocked() {
		
		return Services.getInstance().getDeviceIdentifier() == null;
	}
}
