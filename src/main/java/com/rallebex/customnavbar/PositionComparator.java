/*
 * Orders picker items by position ascending, returning 0 for equal positions; comparing rather
 * than subtracting avoids int overflow on extreme values.
 */
package com.rallebex.customnavbar;

import java.util.Comparator;

@SuppressWarnings("rawtypes")
final class PositionComparator implements Comparator
{
	PositionComparator(PickerItemsLoader loader)
	{
	}

	public final int compare(Object a, Object b)
	{
		PickerItem alpha = (PickerItem) a;
		PickerItem beta = (PickerItem) b;

		if(alpha.position < beta.position)
			return -1;
		else if(alpha.position > beta.position)
			return 1;
		else
			return 0;
	}
}
