/*
 * Cancel listener whose callback does nothing and which ignores the service passed to its
 * constructor.
 */
package com.rallebex.customnavbar;

import android.content.DialogInterface;

final class DialogCancelListener implements DialogInterface.OnCancelListener {
	DialogCancelListener(final NavigationPanelService navBar) {
	}

	@Override
	public final void onCancel(final DialogInterface dialog) {
	}
}
