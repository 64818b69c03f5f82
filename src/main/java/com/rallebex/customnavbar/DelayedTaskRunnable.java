/*
 * Fires a DelayedTask: it marks the task spent first, so repost refuses it afterwards, and then
 * runs the stored task.
 */
package com.rallebex.customnavbar;

final class DelayedTaskRunnable implements Runnable {

	private DelayedTask owner;

	DelayedTaskRunnable(DelayedTask owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.cancelTask();
		owner.task.run();
	}
}
