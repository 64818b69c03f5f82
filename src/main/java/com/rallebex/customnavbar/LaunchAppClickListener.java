/*
 * Click handler that starts the app of one panel item from the service, using a copy of the item's
 * intent. If no activity matches, it logs a warning and shows a short toast instead.
 */
package com.rallebex.customnavbar;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;
import com.rallebex.utilities.DebugLog;

final class LaunchAppClickListener implements View.OnClickListener {
	private NavigationPanelService navBar;
	private PanelItem app;

	LaunchAppClickListener(final NavigationPanelService navBar, final PanelItem app) {
		this.navBar = navBar;
		this.app = app;
	}

	@Override
	public final void onClick(final View view) {
		try {
			// start application
			final Intent i = new Intent(this.app.getIntent());
			// NEW_TASK is required because the start comes from a service context rather than an
			// activity; setFlags replaces any flags the copied intent carried.
			i.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_NEW_TASK);
			this.navBar.startActivity(i);
		} catch (ActivityNotFoundException e) {
			DebugLog.warn(NavigationPanelService.logTag, "activity not found: " + this.app.getIntent());
			DebugLog.warn(NavigationPanelService.logTag, e);

			Toast.makeText(this.navBar, com.rallebex.customnavbar.demo.R.string.text_application_not_found, Toast.LENGTH_SHORT).show();
		}
	}
}
