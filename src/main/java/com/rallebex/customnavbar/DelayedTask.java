/*
 * Runs one task on a Handler after a delay. Posting again replaces the pending task, and repost
 * restarts the countdown for the current one. Each postTask builds a fresh DelayedTaskRunnable,
 * which marks the task cancelled just before running it. Because of that, repost only succeeds
 * while the task is still waiting.
 */
package com.rallebex.customnavbar;

import android.os.Handler;

public class DelayedTask {
	
	@SuppressWarnings("unused")
	private final static String TAG = DelayedTask.class.getName();

	private Handler handler;
	private Runnable scheduled;
	private long delayMillis;
	private boolean cancelled;
	
	Runnable task;

	public DelayedTask(Handler handler) {
		this.handler = handler;
	}

	public final synchronized boolean postTask(Runnable task, long delayMillis) {

		if (handler != null && task != null) {
			// Removes the previous runnable first, so at most one task from this object is ever
			// queued.
			if (scheduled != null) {
				handler.removeCallbacks(scheduled);
			}

			this.cancelled = false;
			this.task = task;
			this.delayMillis = delayMillis;
			this.scheduled = new DelayedTaskRunnable(this);
			// Returns the Handler's answer; the method returns false at once when handler or task
			// is null.
			return handler.postDelayed(scheduled, delayMillis);
		}
		return false;
	}

	public final synchronized boolean repost() {
		if (handler != null && scheduled != null && !cancelled) {
			handler.removeCallbacks(scheduled);
			return handler.postDelayed(scheduled, delayMillis);
		}

		return false;
	}

	public final synchronized void cancelTask() {
		if (handler == null && scheduled == null) {
			return;
		}

		this.cancelled = true;
		handler.removeCallbacks(scheduled);
	}
}
