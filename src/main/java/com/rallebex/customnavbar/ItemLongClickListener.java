/*
 * Long-press handler for the picker list; it works like the tap handler but reports through
 * onIntentLongSelected.
 */
package com.rallebex.customnavbar;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

final class ItemLongClickListener implements AdapterView.OnItemLongClickListener {

	private IntentPickerDialog owner;

	ItemLongClickListener(IntentPickerDialog owner) {
		this.owner = owner;
	}

	@Override
	public final boolean onItemLongClick(AdapterView parent,
			View view, int position, long id) {
		PickerItem item = owner.adapter.getItem(position);
    	Intent intent = item.buildIntent(owner.baseIntent);
        owner.listener.onIntentLongSelected(owner.requestCode, Activity.RESULT_OK, intent);

        if (owner.closeOnClick) {
        	owner.dismiss();
        }

		// Returning true consumes the long press, so no ordinary click follows it.
		return true;
	}
}
