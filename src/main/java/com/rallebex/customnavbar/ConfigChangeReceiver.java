/*
 * Compares the display's current rotation with the last one the panel service recorded. Only when
 * they differ does it have the service lay itself out again, and then it records the new rotation.
 */
package com.rallebex.customnavbar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Lays the panel out again when the display's rotation has changed.
 */
final class ConfigChangeReceiver extends BroadcastReceiver {
	private NavigationPanelService navBar;

	ConfigChangeReceiver(final NavigationPanelService navBar) {
		this.navBar = navBar;
	}

	@Override
	public final void onReceive(final Context context, final Intent intent) {
		this.navBar.rotation = this.navBar.display.getRotation();
		if (this.navBar.rotation != this.navBar.lastRotation) {
			this.navBar.handleOrientationChange();
			this.navBar.lastRotation = this.navBar.rotation;
		}
	}
}
