/*
 * Dialog button handler that only cancels the dialog; the service passed to the constructor is not
 * kept.
 */
package com.rallebex.customnavbar;

import android.content.DialogInterface;

final class DialogCancelClickListener implements DialogInterface.OnClickListener {
	DialogCancelClickListener(final NavigationPanelService navBar) {
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		dialog.cancel();
	}
}
