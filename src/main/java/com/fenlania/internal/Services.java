/*
 * Holds the SDK's process-wide state in one singleton and wires it together on configure.
 * configure stores the application and api token and loads or creates a stored device identifier.
 * It routes uncaught crashes into the event cache, queues the version, device-player and sessions
 * requests, and starts the sender thread from the main looper. Requests read the token,
 * identifiers and session states from here while building their parameters, and their listeners
 * write the new states back. Event cache access is synchronized on the cache itself, and flushed
 * events go out as an Events request whose answer clears the cache or retries the flush.
 */
package com.fenlania.internal;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.fenlania.internal.config.Prefs;
import com.fenlania.internal.events.Event;
import com.fenlania.internal.events.EventBuilder;
import com.fenlania.internal.events.EventCache;
import com.fenlania.internal.network.RequestListener;
import com.fenlania.internal.network.RequestSender;
import com.fenlania.internal.network.SurveyResponseHandler;
import com.fenlania.internal.sync.DevicePlayerRequest;
import com.fenlania.internal.sync.Request;
import com.fenlania.internal.sync.SessionsRequest;
import com.fenlania.internal.sync.VersionRequest;
import com.fenlania.internal.sync.state.SessionState;
import com.fenlania.internal.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;
import java.util.UUID;

/**
 * The survey SDK's state: the application it was configured with, the app and user, the device,
 * the server's last answers, and the sender that its requests go through.
 */
public final class Services {
    private static final Services instance = new Services();
    /**
     * Every SDK request goes through this one queue; its run loop executes on the thread that
     * configure starts.
     */
    private final RequestSender sender = new RequestSender();
    private final EventCache eventCache = new EventCache();
    /**
     * Non-null once configure has run, so it also serves as the configured flag. Logger reports
     * exceptions as events only after it is set.
     */
    private Application context;
    private String apiToken;
    private volatile String userIdentifier;
    private volatile String deviceIdentifier;
    /**
     * Both states start empty, with status 0, no id and no offers, until the server answers. They
     * are volatile because answers are written on the sender thread and read on the app's threads.
     */
    private volatile SessionState sessionState = new SessionState(null);
    private volatile SessionState devicePlayerState = new SessionState(null);

    private Services() {
    }

    public static Services getInstance() {
        return instance;
    }

    /**
     * Takes effect once: a later call only logs a warning and keeps the first token and
     * application. The caller's thread must let the main looper run, since the sender thread
     * starts only from a task posted there.
     */
    public synchronized void configure(String apiToken, Application application) {
        if (context != null) {
            Logger.logWarning("The SDK is already configured");
            return;
        }
        context = application;
        this.apiToken = apiToken;
        // Keeps the device identifier in preferences, so it stays the same across runs; a random
        // UUID is stored the first time.
        String identifier = Prefs.get("device_identifier", String.class);
        if (identifier == null) {
            identifier = UUID.randomUUID().toString();
            Prefs.put("device_identifier", identifier);
        }
        deviceIdentifier = identifier;
        eventCache.setFlushCallback(new EventsFlush());
        // The handler caches a crash event and then passes the throwable on to the previous
        // default handler, if there was one, so that handler still runs.
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                eventCache.cacheCrash(new EventBuilder("crash", Services.this, context).setStackTrace(throwable).build());
                if (previous != null) {
                    previous.uncaughtException(thread, throwable);
                }
            }
        });
        // These requests are only queued here. The sender builds their parameters just before
        // sending, so a user identifier set after configure still reaches them.
        send(new VersionRequest(new StateListener()));
        send(new DevicePlayerRequest("DevicePlayer", new StateListener()));
        send(new SessionsRequest(sessionState.getOffers(), new SurveyResponseHandler(true)));
        // Sending starts once the configuring call on the main thread has returned, so settings
        // replayed right after configure reach the first requests.
        Thread thread = new Thread(sender, "TapResearchSender");
        thread.setDaemon(true);
        new Handler(Looper.getMainLooper()).post(thread::start);
        // The crash of the last run is sent now, with the events kept since.
        Event crash = eventCache.getCrashEvent();
        if (crash != null) {
            synchronized (eventCache) {
                eventCache.cacheCrash(null);
                eventCache.addEvent(crash);
                new EventsFlush().onFlush(eventCache.getAllEvents());
            }
        }
    }

    /**
     * Events wait in the cache, which sends them to the server in batches.
     */
    public void addEvent(Event event) {
        // Every cache change here, in the crash replay and in the flush answers is synchronized on
        // the cache, so adding an event cannot interleave with clearing or retrying.
        synchronized (eventCache) {
            eventCache.addEvent(event);
        }
    }

    public void send(Request request) {
        sender.send(request);
    }

    public Application getContext() {
        return context;
    }

    public String getApiToken() {
        return apiToken;
    }

    public String getUserIdentifier() {
        return userIdentifier;
    }

    public void setUserIdentifier(String userIdentifier) {
        this.userIdentifier = userIdentifier;
    }

    public String getDeviceIdentifier() {
        return deviceIdentifier;
    }

    public SessionState getSessionState() {
        return sessionState;
    }

    public void setSessionState(SessionState sessionState) {
        this.sessionState = sessionState;
    }

    /**
     * The app session is the one that the sessions answer opened.
     */
    public SessionState getAppSessionState() {
        return sessionState;
    }

    public SessionState getDevicePlayerState() {
        return devicePlayerState;
    }

    /**
     * Writes only in debug mode, because logInfo does nothing otherwise.
     */
    public void onSessionStateUpdated() {
        Logger.logInfo("Session " + sessionState.getIdentifier() + " has " + sessionState.getOffers().size() + " offers");
    }

    /**
     * Sends flushed events to the server: the cache is cleared when they arrive, else retried.
     */
    private static final class EventsFlush implements EventCache.FlushCallback, RequestListener {
        private static final long serialVersionUID = 6208931554106374427L;

        @Override
        public void onFlush(List<Event> events) {
            // An event whose toJson throws ends the loop. That event and the ones after it are
            // left out, while the ones before it are still sent.
            final JSONArray list = new JSONArray();
            try {
                for (Event event : events) {
                    list.put(event.toJson());
                }
            } catch (JSONException e) {
                Logger.logError("Event not sent: " + e.getMessage());
            }
            // The anonymous request builds its parameters at send time: the token and user
            // identifier from Services, plus the list captured here. This EventsFlush receives its
            // answer.
            getInstance().send(new Request("Events", "events", this) {
                private static final long serialVersionUID = -8519787290719562315L;

                @Override
                public void addParameters() {
                    addAppParameters();
                    putParameter("events", list);
                }
            });
        }

        @Override
        public void onResponse(Request request, JSONObject response) {
            // A successful answer clears the cache, and a failed one asks the cache to retry the
            // flush.
            synchronized (getInstance().eventCache) {
                getInstance().eventCache.clear();
            }
        }

        @Override
        public void onError(Request request, Throwable throwable) {
            synchronized (getInstance().eventCache) {
                getInstance().eventCache.retryFlush();
            }
        }
    }

    /**
     * Takes the version and device-player answers.
     */
    private static final class StateListener implements RequestListener {
        private static final long serialVersionUID = -2967340513476305193L;

        @Override
        public void onResponse(Request request, JSONObject response) {
            // Both requests use the same listener class, so the request's class picks the branch.
            // A device-player answer replaces devicePlayerState, and any other answer is read as
            // the version answer.
            if (request instanceof DevicePlayerRequest) {
                getInstance().devicePlayerState = new SessionState(response);
                return;
            }
            // The status number indexes VersionStatus directly, and a null answer counts as 0. For
            // example, status 1 picks the second constant.
            VersionRequest.VersionStatus status = VersionRequest.VersionStatus.values()[response == null ? 0 : response.optInt("status")];
            if (status == VersionRequest.VersionStatus.TRVersionStatusUpdateAvailable) {
                Logger.logWarning("A newer version of the survey SDK is available");
            } else if (status == VersionRequest.VersionStatus.TRVersionStatusUpdateNow) {
                Logger.logWarning("This version of the survey SDK is no longer supported: update now");
            }
        }

        @Override
        public void onError(Request request, Throwable throwable) {
            // The sender has logged the error; the state stays as the server last gave it.
        }
    }
}
