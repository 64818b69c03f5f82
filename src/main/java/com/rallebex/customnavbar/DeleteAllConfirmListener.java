package com.rallebex.customnavbar;

import android.content.DialogInterface;
import android.content.Intent;

/**
 * OnClickListener used to trigger deletion of all items from the Navigation
 * Panel in {@link DeleteAllItemsListener}.
 */
final class DeleteAllConfirmListener implements DialogInterface.OnClickListener {
	private DeleteAllItemsListener owner;

	DeleteAllConfirmListener(DeleteAllItemsListener onPreferenceClickListener) {
		this.owner = onPreferenceClickListener;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// A running service is asked by intent to remove its items. Otherwise the stored "items"
		// preference is dropped here.
		if (owner.fragment.running) {
			Intent intent = new Intent(owner.fragment.context, owner.fragment.serviceClass);
			intent.setAction("com.rallebex.navigationpanelservice.action.REMOVE_ALL_ITEMS");
			owner.fragment.context.startService(intent);
		}
		else {
			// service not running: remove the stored items directly
			owner.fragment.editor.remove("items");
			// commit() writes synchronously, so the removal is stored before onClick returns.
			owner.fragment.editor.commit();
		}
	}
}
