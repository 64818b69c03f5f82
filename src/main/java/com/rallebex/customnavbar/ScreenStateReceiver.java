/*
 * Hides the panel's items when the screen turns off or a dream starts, and shows them when the
 * user unlocks. When the screen turns on or a dream ends, the choice depends on whether the
 * keyguard is still locked. Items on a locked screen therefore stay hidden until
 * ACTION_USER_PRESENT arrives, and any other action changes nothing.
 */
package com.rallebex.customnavbar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class ScreenStateReceiver extends BroadcastReceiver {
	private NavigationPanelService navBar;

	ScreenStateReceiver(final NavigationPanelService navBar) {
		super();
		this.navBar = navBar;
	}

	@Override
	public final void onReceive(final Context context, final Intent intent) {
		if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
			this.navBar.hideItemsForKeyguard();
		} else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
			if (this.navBar.isKeyguardLocked()) this.navBar.hideItemsForKeyguard();
			else this.navBar.showItemsAfterKeyguard();
		} else if (intent.getAction().equals(Intent.ACTION_DREAMING_STARTED)) {
			this.navBar.hideItemsForKeyguard();
		} else if (intent.getAction().equals(Intent.ACTION_DREAMING_STOPPED)) {
			if (this.navBar.isKeyguardLocked()) this.navBar.hideItemsForKeyguard();
			else this.navBar.showItemsAfterKeyguard();
		} else if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
			// The user has unlocked, so the items come back.
			this.navBar.showItemsAfterKeyguard();
		}
	}
}
