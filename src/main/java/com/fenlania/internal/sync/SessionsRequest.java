/*
 * Builds the app_sessions request from offer records: the constructor flattens each record into a
 * map of reason and comment, and addParameters sends those maps as "offers" with the device player
 * id. Preparation adds session data after the defaults.
 */
package com.fenlania.internal.sync;

import com.fenlania.internal.network.RequestListener;
import com.fenlania.internal.Services;
import com.fenlania.internal.sync.state.SessionState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SessionsRequest extends Request {
	
	private static final long serialVersionUID = 8416631092286172980L;
	
	private final List<Map<String, Object>> offerMaps;
    
	public SessionsRequest(List<SessionState.OfferRecord> offers, RequestListener listener) {
		
		super("Sessions", "app_sessions", listener);
		
		this.offerMaps = new ArrayList<Map<String, Object>>();
    	// An empty offer list gives an empty offers list; a null list throws NullPointerException
    	// here, in the constructor.
    	for (SessionState.OfferRecord offer : offers) {
    		
    		Map<String, Object> offerMap = new HashMap<String, Object>();
    		offerMap.put("offer_reason", offer.getOfferReason());
    		offerMap.put("reason_comment", offer.getReasonComment());
    		this.offerMaps.add(offerMap);
    	}
	}
	
	@Override
	public void prepare() {
		
		prepareDefaults(); prepareSessionData();
	}
	
	@Override
	public void addParameters() {
		
		addDevicePlayerIdParameter();
		putParameter("offers", this.offerMaps);
	}
		
	// Blocked while the device player id is missing and its state reports status 0
	@Override
	public boolean isBlocked() {
		
		return getParameter("device_player_id") == null && Services.getInstance().getDevicePlayerState().getStatus() == 0;
	}
}
