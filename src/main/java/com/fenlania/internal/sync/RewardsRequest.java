package com.fenlania.internal.sync;

import com.fenlania.internal.network.RequestListener;
import com.fenlania.internal.Services;
import com.fenlania.internal.sync.state.SessionState;

public class RewardsRequest extends Request {
	
	private static final long serialVersionUID = -1751043115854095309L;
	
	public RewardsRequest(RequestListener listener) {
		
		super("Rewards", "campaign_completes", listener);
		
		setHttpType(HttpMethod.TRRequestHTTPTypeGET);
        // Built as a GET and marked repeatable.
        setRepeatable(true);
	}
	
	@Override
	public void addParameters() {
		
		addDevicePlayerIdParameter(); addAppParameters();
	}
		
	// Blocked when the player state is expired or the player id is missing, while its status is 0
	@Override
	public boolean isBlocked() {
		
		// State is read once, so both the expiry and status checks see the same object.
		SessionState sessionState = Services.getInstance().getDevicePlayerState();
		// Any nonzero status leaves the request unblocked, even when expired or without an id.
		return (sessionState.isExpired() || getParameter("device_player_id") == null) && sessionState.getStatus() == 0;
	}
}
