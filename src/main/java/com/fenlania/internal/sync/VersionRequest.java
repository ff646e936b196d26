/*
 * Builds the versions request, which sends only a fixed version string; it is marked independent
 * when constructed and declares the three statuses a version check can report.
 */
package com.fenlania.internal.sync;

import com.fenlania.internal.network.RequestListener;

public class VersionRequest extends Request {
	
	private static final long serialVersionUID = -1050553357330048382L;

	public enum VersionStatus {
		
		TRVersionStatusOK,
		TRVersionStatusUpdateAvailable,
		TRVersionStatusUpdateNow
	}

	public VersionRequest(RequestListener listener) {
		
		super("Version", "versions", listener);
		markIndependent();
	}

	@Override
	public void addParameters() {
		
		putParameter("version", "1.4.0");
	}
}
