/*
 * Press-and-hold handler for the increase button. A down starts IncrementRunnable at once on this
 * listener's own Handler, and the runnable keeps rescheduling itself. Release, cancel, or a move
 * outside the button clears that handler and stops the repeat.
 */
package com.rallebex.customnavbar;

import android.graphics.Rect;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

final class IncrementTouchListener implements View.OnTouchListener {
	final SeekBar seekBar;
	/**
	 * Created here and used only by this listener and its runnable, so clearing every callback on
	 * it stops nothing else.
	 */
	Handler handler;
	final Runnable repeater;
	private Rect hitRect;

	IncrementTouchListener(NavBarView navBar, SeekBar seekBar) {
		this.seekBar = seekBar;
		this.handler = new Handler();
		this.repeater = new IncrementRunnable(this);
		this.hitRect = new Rect();
	}

	@Override
	public final boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			v.setPressed(true); // For visual feedback
			hitRect.set(0, 0, v.getWidth(), v.getHeight()); // in the event's view-local coordinates
			handler.post(repeater);
			return true;
		case MotionEvent.ACTION_MOVE:
			// A move that stays inside the button keeps the repeat running; a move outside falls
			// through to the reset below, so sliding off the button stops it.
			if (hitRect.contains((int)event.getX(), (int)event.getY())) {
				return true;
			}
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			resetPressed(v);
			return true;
		}
		return true;
	}
	
	private void resetPressed(View v) {
		handler.removeCallbacksAndMessages(null);
		v.setPressed(false);
	}
}
