/*
 * Feeds picker rows to a list view: replaceItems swaps the whole backing list, and getView fills
 * each row with the item's label, main icon and optional second icon, reusing a recycled row
 * whenever the list passes one in.
 */
package com.rallebex.customnavbar;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import com.rallebex.customnavbar.demo.R;

public class IntentPickerAdapter extends ArrayAdapter<PickerItem>
{
	private static final String logTag = IntentPickerAdapter.class.getName();

	private final LayoutInflater inflater;

	public IntentPickerAdapter(Context context)
	{
		// Rows never use the built-in two-line layout passed here, because getView inflates the
		// app's own row layout instead.
		super(context, android.R.layout.simple_list_item_2);
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Clearing first means a null argument leaves the adapter empty rather than keeping the old
	 * items.
	 */
	public final void replaceItems(List<PickerItem> items)
	{
		clear();
		if (items != null)
		{
			addAll(items);
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View view;
		if (convertView == null)
		{
			view = inflater.inflate(R.layout.intentpicker_list_row, parent, false);
		}
		else
		{
			view = convertView;
		}

		TextView textView_list_row = (TextView) view.findViewById(R.id.textView_list_row);
		ImageView imageView_list_row = (ImageView) view.findViewById(R.id.imageView_list_row);
		ImageView imageView2_list_row = (ImageView) view.findViewById(R.id.imageView2_list_row);

		PickerItem listItem = getItem(position);
		// A null item leaves a recycled row showing whatever it held before.
		if (listItem != null)
		{
			textView_list_row.setText(listItem.label);
			imageView_list_row.setImageDrawable(listItem.icon);
			
			// A recycled row hides the fallback image of an earlier item when this item has none.
			if(listItem.fallbackIcon!=null)
			{
				imageView2_list_row.setImageDrawable(listItem.fallbackIcon);
				imageView2_list_row.setVisibility(View.VISIBLE);
			}
			else
			{
				imageView2_list_row.setVisibility(View.GONE);
			}
		}

		return view;
	}
}
