/*
 * Carries one picker row, with a label, an icon and either a target component or a panel item's
 * position and id, and builds the intent sent when the row is picked.
 */
package com.rallebex.customnavbar;

import android.content.Intent;
import android.graphics.drawable.Drawable;

public class PickerItem
{
	CharSequence label;
	Drawable icon;
	private String packageName;
	private String className;
	Drawable fallbackIcon;
	int position;
	int itemId;
	
	/**
	 * Appends the simple class name, an opening brace and the identity hash in hex; anonymous
	 * classes have an empty simple name, so the text after the last dot is used, e.g. "a.b.Foo$1"
	 * gives "Foo$1".
	 */
	public static void appendObjectTag(Object o, StringBuilder sb)
	{
		if(o==null)
		{
			sb.append("null");
		}
		else
		{
			String tag = o.getClass().getSimpleName();
			if(tag==null || tag.length()<=0)
			{
				tag = o.getClass().getName();
				int dot = tag.lastIndexOf('.');
				if(dot>0) tag = tag.substring(dot+1);
			}
			sb.append(tag);
			sb.append('{');
			sb.append(Integer.toHexString(System.identityHashCode(o)));
		}
	}

	PickerItem(CharSequence label, Drawable icon, String packageName, String className)
	{
		this.label = label;
		this.icon = icon;
		this.packageName = packageName;
		this.className = className;
	}
	
	PickerItem(CharSequence label, Drawable icon, Drawable fallbackIcon, int position, int itemId)
	{
		this.label = label;
		this.icon = icon;
		this.fallbackIcon = fallbackIcon;
		this.position = position;
		this.itemId = itemId;
	}
	
	/**
	 * Copies the base intent so the caller's stays unchanged; the component is set only when both
	 * names are known and the id extra only for a positive id, so activity and widget rows get a
	 * component while panel rows get an id.
	 */
	final Intent buildIntent(Intent baseIntent)
	{
		Intent retval = new Intent(baseIntent);
		
		if(packageName != null && className != null)
		{
			retval.setClassName(packageName, className);
		}
		
		if(itemId > 0)
		{
			retval.putExtra("com.rallebex.navigationpanelservice.extra.ID", itemId);
		}
		
		return retval;
	}
}
