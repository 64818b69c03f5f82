package com.rallebex.customnavbar;

/**
 * Self-rescheduling notifier for a held button. It reads the owner's pressed flag to tell the
 * first run from the repeats.
 */
final class RepeatRunnable implements Runnable {
	private ButtonTouchListener owner;

	RepeatRunnable(final ButtonTouchListener owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		// on first iteration, send a non-repetitive event
		if (this.owner.pressed) {
			this.owner.navBar.notifyAccessibility(this.owner.target);
		} else {
			// on all following iterations, send a repetitive event
			NavigationPanelService.notifyAccessibilityWithData(this.owner.target, this.owner.extras);
		}

		// reschedule runnable for next key event
		this.owner.handler.postDelayed(this.owner.repeatRunnable, this.owner.pressed ? NavigationPanelService.keyRepeatTimeout : NavigationPanelService.keyRepeatDelay);

		// remember that button is pressed now
		this.owner.pressed = false;
	}
}
