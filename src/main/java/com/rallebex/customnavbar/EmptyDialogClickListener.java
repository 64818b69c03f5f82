/*
 * Button listener with no action, so the dialog's OK button only closes the dialog, as AlertDialog
 * buttons do by default.
 */
package com.rallebex.customnavbar;

import android.content.DialogInterface;

final class EmptyDialogClickListener implements DialogInterface.OnClickListener {

	EmptyDialogClickListener(NavBarView navBar) {
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// Nothing to do here
	}

}
