/*
 * configure sets the track URL and retry policy under the lock and starts the interval loop once.
 * send posts records to the worker, where deliver tries them and reschedules itself after each
 * failure up to the policy's retry count. After that it appends them to the shared data's
 * "pending" array and flushes the file store. resendPending takes the whole pending array out and
 * sends it as one batch.
 */
package com.obrorio.android.broker;

import com.github.kevinsawicki.http.HttpRequest;
import com.obrorio.android.configuration.SourceConfig;
import com.obrorio.android.logging.Logger;
import com.obrorio.android.retry.RetryPolicy;
import com.obrorio.android.store.EventBus;
import com.obrorio.android.store.FileStore;
import com.obrorio.android.util.Worker;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends tracking records to the "default" source's server, from the worker. A failed send is
 * retried as the retry policy says; what still fails is kept in the file store under "pending"
 * and sent again on the next configure and every interval.
 */
public final class SourceBroker {
	private final Logger logger = Logger.getLogger().forOwner(this);
	private final FileStore fileStore;
	private final JSONObject data;
	private String url;
	private RetryPolicy retryPolicy;
	/**
	 * Set once the interval loop is scheduled, so repeated configure calls don't start a second
	 * loop.
	 */
	private boolean resending;

	public SourceBroker(EventBus eventBus, FileStore fileStore, JSONObject data) {
		this.fileStore = fileStore;
		this.data = data;
	}

	public void configure(SourceConfig config, RetryPolicy policy) {
		synchronized (this) {
			url = config.getEntry("default").optString("url") + "/track";
			retryPolicy = policy;
			if (!resending) {
				resending = true;
				Worker.getInstance().postDelayed(this::resendEveryInterval, policy.getIntervalMillis());
			}
		}
		// A reset source config also sends what is pending right away, instead of waiting for the
		// interval.
		if (config.isReset()) {
			resendPending();
		}
	}

	public void send(JSONArray records) {
		Worker.getInstance().post(() -> deliver(records, 0));
	}

	private void deliver(JSONArray records, int retries) {
		String target;
		RetryPolicy policy;
		synchronized (this) {
			// Reads the settings in effect at this attempt, so a retry uses a URL or policy set
			// after the first try.
			target = url;
			policy = retryPolicy;
		}
		try {
			HttpRequest request = HttpRequest.post(target).connectTimeout(policy.getTimeoutMillis()).readTimeout(policy.getTimeoutMillis())
					.contentType(HttpRequest.CONTENT_TYPE_JSON).send(new JSONObject().put("records", records).toString());
			if (request.ok()) {
				return;
			}
			logger.warn("tracking refused: " + request.code());
		} catch (HttpRequest.HttpRequestException | JSONException e) {
			logger.warn("tracking not sent: " + e.getMessage());
		}
		// With a max of 2, attempts run with retries 0, 1 and 2, waiting getDelayMillis(0) and
		// then getDelayMillis(1); after the third failure the records are kept.
		if (retries < policy.getMaxRetries()) {
			Worker.getInstance().postDelayed(() -> deliver(records, retries + 1), policy.getDelayMillis(retries));
		} else {
			keep(records);
		}
	}

	private void keep(JSONArray records) {
		try {
			synchronized (data) {
				JSONArray pending = data.optJSONArray("pending");
				if (pending == null) {
					pending = new JSONArray();
					data.put("pending", pending);
				}
				for (int i = 0; i < records.length(); i++) {
					pending.put(records.get(i));
				}
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		fileStore.flush();
	}

	private void resendPending() {
		JSONArray pending;
		synchronized (data) {
			// Because the array is removed under the data lock, records kept during the resend go
			// into a fresh array and are not sent twice.
			pending = (JSONArray) data.remove("pending");
		}
		if (pending != null && pending.length() > 0) {
			fileStore.flush();
			send(pending);
		}
	}

	private void resendEveryInterval() {
		resendPending();
		Worker.getInstance().postDelayed(this::resendEveryInterval, retryPolicy.getIntervalMillis());
	}
}
