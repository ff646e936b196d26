/*
 * Runs SDK tasks one at a time on a single daemon thread owned by a one-thread scheduled executor.
 * Tasks posted before start() are queued as deferred calls to postDelayed and replayed once
 * start() has created the executor. Each task is wrapped so that any Throwable it throws is
 * logged, which keeps the thread alive for later tasks. After shutdown() clears the executor, new
 * posts queue again until the next start().
 */
package com.obrorio.android.util;

import com.obrorio.android.logging.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The SDK's one background thread. Tasks posted while it is not started wait, and are scheduled when
 * it starts.
 */
public final class Worker {
	private static final Worker instance = new Worker();
	private final Logger logger = Logger.getLogger().forOwner(this);
	private ScheduledThreadPoolExecutor executor;
	/**
	 * Set inside the thread factory and read by checkThread without holding the lock, so volatile
	 * makes the new thread visible to other threads.
	 */
	private volatile Thread thread;
	private final List<Runnable> waiting = new ArrayList<>();

	public static Worker getInstance() {
		return instance;
	}

	public synchronized void start() {
		if (executor == null) {
			executor = new ScheduledThreadPoolExecutor(1, runnable -> {
				thread = new Thread(runnable, "ObrorioWorker");
				thread.setDaemon(true);
				return thread;
			});
			// Delayed tasks still pending at shutdown are dropped rather than run.
			executor.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
			// Each entry calls postDelayed again now that executor is set; the monitor is
			// reentrant, so calling the synchronized method here does not block.
			for (Runnable schedule : waiting) {
				schedule.run();
			}
			waiting.clear();
		}
	}

	public void post(Runnable task) {
		postDelayed(task, 0);
	}

	public synchronized void postDelayed(final Runnable task, long delayMillis) {
		if (executor == null) {
			waiting.add(() -> postDelayed(task, delayMillis));
			return;
		}
		executor.schedule(() -> {
			try {
				task.run();
			} catch (Throwable e) {
				logger.error(e);
			}
		}, delayMillis, TimeUnit.MILLISECONDS);
	}

	/**
	 * Logs, and does not throw, when called off the worker thread.
	 */
	public void checkThread() {
		// Until the first task makes the executor create its thread, thread is null and every
		// caller gets this warning.
		if (Thread.currentThread() != thread) {
			logger.warn("expected the worker thread, running on " + Thread.currentThread().getName());
		}
	}

	public synchronized void shutdown() {
		if (executor != null) {
			executor.shutdown();
			executor = null;
		}
	}
}
