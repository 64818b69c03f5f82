/*
 * Snaps the scale seek bar's progress to steps of 5 and sends the matching scale to the nav bar's
 * host.
 */
package com.rallebex.customnavbar;

import android.widget.SeekBar;
import android.widget.TextView;

import java.text.DecimalFormat;

final class ScaleSeekListener implements SeekBar.OnSeekBarChangeListener {

	private NavBarView navBar;
	private TextView scaleText;
	private DecimalFormat formatter;

	ScaleSeekListener(NavBarView navBar, TextView scaleText, DecimalFormat formatter) {
		this.navBar = navBar;
		this.scaleText = scaleText;
		this.formatter = formatter;
	}

	@Override
	public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Example: progress 87 gives 87/5 = 17.4, which rounds to 17 and yields 85. setProgress
		// then reports 85, which snaps to itself.
		int val = (int)(Math.round((double)progress / 5) * 100 * 0.05);
		seekBar.setProgress(val);
		// Progress 85 gives a scale of (85 + 10) / 100 = 0.95.
		double scale = (val + 10) / 100.0;
		scaleText.setText(formatter.format(scale));
		navBar.host.setScale(scale);
	}

	@Override
	public final void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public final void onStopTrackingTouch(SeekBar seekBar) {
	}
}
