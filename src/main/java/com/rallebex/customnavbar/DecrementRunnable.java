/*
 * Repeat step for the scale-decrease button: lowers the seek bar by 5 and schedules itself again
 * 250 ms later, until its handler's queue is cleared.
 */
package com.rallebex.customnavbar;

final class DecrementRunnable implements Runnable {

	private DecrementTouchListener touchListener;

	DecrementRunnable(DecrementTouchListener touchListener) {
		this.touchListener = touchListener;
	}

	@Override
	public final void run() {
		touchListener.seekBar.incrementProgressBy(-5);
		touchListener.handler.postDelayed(touchListener.repeater,
				250);
	}
}
