/*
 * Works as a request queue drained by one background thread. send appends a request and wakes the
 * thread, and next picks the first request that may go. deliver builds the URL from the
 * development config, sends over HTTP and hands the parsed answer or the error to the request's
 * listener. Queue access is synchronized on the sender, and listeners run on the sender thread.
 */
package com.fenlania.internal.network;

import com.fenlania.internal.config.DevelopmentConfig;
import com.fenlania.internal.sync.Request;
import com.fenlania.internal.util.Logger;
import com.github.kevinsawicki.http.HttpRequest;

import org.json.JSONObject;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Sends requests in order on one background thread. A blocked request waits, and the requests
 * behind it wait too, except independent ones. A request is sent once unless it is repeatable.
 */
public final class RequestSender implements Runnable {
    private final LinkedList<Request> queue = new LinkedList<Request>();

    public synchronized void send(Request request) {
        // Refuses a request object that has already gone out unless it is repeatable. Otherwise it
        // appends the request and wakes the waiting thread.
        if (request.isSent() && !request.isRepeatable()) {
            Logger.logWarning(request.getName() + " request was already sent");
            return;
        }
        queue.add(request);
        notifyAll();
    }

    /**
     * Scans the queue in order, rebuilding each candidate's parameters before asking whether it is
     * blocked. It removes the first unblocked one, marks it sent and returns it. Once a dependent
     * request is blocked, later dependent ones are skipped and only independent ones may pass.
     * With A blocked, then B, then an independent C, it returns C. When nothing may go, it waits
     * up to 500 ms or until send notifies, then rescans.
     */
    synchronized Request next() throws InterruptedException {
        while (true) {
            boolean waiting = false;
            for (Iterator<Request> iterator = queue.iterator(); iterator.hasNext(); ) {
                Request request = iterator.next();
                if (waiting && !request.isIndependent()) {
                    continue;
                }
                // prepare runs before addParameters, so each scan sees the SDK's current state.
                request.prepare();
                request.addParameters();
                if (!request.isBlocked()) {
                    iterator.remove();
                    request.markSent();
                    return request;
                }
                waiting |= !request.isIndependent();
            }
            // wait releases the lock, so send can queue and notify meanwhile.
            wait(500);
        }
    }

    @Override
    public void run() {
        try {
            while (true) {
                deliver(next());
            }
        } catch (InterruptedException e) {
            Logger.logWarning("request sender stopped");
        }
    }

    private void deliver(Request request) {
        DevelopmentConfig config = DevelopmentConfig.getInstance();
        String url = config.getProtocol() + "://" + config.getHost() + "/" + request.getEndpoint();
        Logger.logInfo(request.getName() + " request to " + url + " " + request.getParameters());
        RequestListener listener = request.getListener();
        try {
            // GET puts the parameters into the URL-encoded query string; POST sends them as a JSON
            // body.
            HttpRequest http = request.getHttpType() == Request.HttpMethod.TRRequestHTTPTypeGET
                    ? HttpRequest.get(url, request.getParameters(), true)
                    : HttpRequest.post(url).contentType(HttpRequest.CONTENT_TYPE_JSON)
                            .send(new JSONObject(request.getParameters()).toString());
            SurveyResponse response = new SurveyResponse(request, http);
            // Turns an answer that SurveyResponse rejects into an IOException, so it takes the
            // same error path as a network failure.
            if (!response.isValid()) {
                throw new IOException("status " + response.getStatusCode() + " " + response.getBody());
            }
            if (listener != null) {
                listener.onResponse(request, response.getPayload());
            }
        } catch (Exception e) {
            Logger.logError(request.getName() + " request failed: " + e.getMessage());
            if (listener != null) {
                listener.onError(request, e);
            }
        }
    }
}
