/*
 * Base for each survey server request. Subclasses supply addParameters and may override prepare
 * and isBlocked. The helpers here put the api token, user identifier, device-player id, app
 * session id, locale and OS version into one parameter map. The flags tell the sender whether a
 * request may be sent again, may pass blocked ones, and has already gone out.
 */
package com.fenlania.internal.sync;

import android.os.Build;

import com.fenlania.internal.Services;
import com.fenlania.internal.network.RequestListener;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A request to the survey server. The sender calls prepare and addParameters before each check of
 * isBlocked, so the parameters follow the SDK's state until the request goes out.
 */
public abstract class Request implements Serializable {

	private static final long serialVersionUID = 4046223196185786224L;

	public enum HttpMethod {

		TRRequestHTTPTypeGET,
		TRRequestHTTPTypePOST
	}

	private final String name;
	private final String endpoint;
	private final RequestListener listener;
	/**
	 * Filled by addParameters on each sender scan. put replaces values by key and only
	 * prepareDefaults clears the map, so keys from an earlier scan stay unless overwritten.
	 */
	private final HashMap<String, Object> parameters = new HashMap<String, Object>();
	/**
	 * POST unless setHttpType switches it to GET.
	 */
	private HttpMethod httpType = HttpMethod.TRRequestHTTPTypePOST;
	private boolean repeatable = false;
	private boolean independent = false;
	private boolean sent = false;

	public Request(String name, String endpoint, RequestListener listener) {

		this.name = name;
		this.endpoint = endpoint;
		this.listener = listener;
	}

	public abstract void addParameters();

	public void prepare() {
	}

	/**
	 * The default never blocks, so such a request goes out on the first scan that reaches it.
	 */
	public boolean isBlocked() {

		return false;
	}

	/**
	 * Clears the map before adding the app parameters, dropping anything put earlier.
	 */
	public void prepareDefaults() {

		parameters.clear();
		addAppParameters();
	}

	public void prepareSessionData() {

		putParameter("locale", Locale.getDefault().toString());
		putParameter("os_version", Build.VERSION.RELEASE);
	}

	public void addAppParameters() {

		// Read at build time, so a user identifier set after queueing is still included, and an
		// unset one is stored as null.
		putParameter("api_token", Services.getInstance().getApiToken());
		putParameter("user_identifier", Services.getInstance().getUserIdentifier());
	}

	public void addDevicePlayerIdParameter() {

		// Null until a device-player answer has supplied an id, because the starting state has
		// none.
		putParameter("device_player_id", Services.getInstance().getDevicePlayerState().getIdentifier());
	}

	public void addAppSessionIdParameter() {

		// Reads the same state that getSessionState returns.
		putParameter("app_session_id", Services.getInstance().getAppSessionState().getIdentifier());
	}

	public void putParameter(String key, Object value) {

		parameters.put(key, value);
	}

	public Object getParameter(String key) {

		return parameters.get(key);
	}

	/**
	 * Returns the live map, which the sender reads for the URL or the body.
	 */
	public Map<String, Object> getParameters() {

		return parameters;
	}

	public String getName() {

		return name;
	}

	public String getEndpoint() {

		return endpoint;
	}

	public RequestListener getListener() {

		return listener;
	}

	public HttpMethod getHttpType() {

		return httpType;
	}

	public void setHttpType(HttpMethod httpType) {

		this.httpType = httpType;
	}

	/**
	 * True only for RewardsRequest and its subclasses.
	 */
	public boolean isRewardsRequest() {

		return this instanceof RewardsRequest;
	}

	public boolean isRepeatable() {

		return repeatable;
	}

	public void setRepeatable(boolean repeatable) {

		this.repeatable = repeatable;
	}

	public boolean isIndependent() {

		return independent;
	}

	public void markIndependent() {

		independent = true;
	}

	/**
	 * The sender sets this when it takes the request off the queue, before delivery, so a request
	 * that then fails still counts as sent.
	 */
	public boolean isSent() {

		return sent;
	}

	public void markSent() {

		sent = true;
	}
}
