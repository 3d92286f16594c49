package com.norlevex.utils;

import java.util.concurrent.ScheduledFuture;

/**
 * A runnable queued on the sequential runner, kept with its future so that the caller can tell
 * which runnable a pending timer belongs to and cancel it.
 */
public class ScheduledTask {

	protected final Runnable runnable;
	protected final ScheduledFuture<?> future;

	public ScheduledTask(Runnable runnable, ScheduledFuture<?> future) {
		this.runnable = runnable;
		this.future = future;
	}

	public Runnable getRunnable() {
		return runnable;
	}

	public boolean cancel(boolean mayInterruptIfRunning) {
		return future.cancel(mayInterruptIfRunning);
	}
}
