/*
 * Tap handler for the picker list. It builds an intent from the tapped item and the dialog's base
 * intent, and reports it with RESULT_OK and the dialog's request code. It closes the dialog when
 * closeOnClick is set.
 */
package com.rallebex.customnavbar;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

final class ItemClickListener implements AdapterView.OnItemClickListener {

	private IntentPickerDialog owner;

	ItemClickListener(IntentPickerDialog owner) {
		this.owner = owner;
	}

    @Override
    public final void onItemClick(AdapterView parent, View view, int position, long id) {
    	PickerItem item = owner.adapter.getItem(position);
    	Intent intent = item.buildIntent(owner.baseIntent);
        owner.listener.onIntentSelected(owner.requestCode, Activity.RESULT_OK, intent);

        if (owner.closeOnClick) {
        	owner.dismiss();
        }
    }
}
