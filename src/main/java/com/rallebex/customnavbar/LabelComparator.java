/*
 * Orders picker items by label with a Collator for the default locale, so sorting follows language
 * rules rather than raw character codes.
 */
package com.rallebex.customnavbar;

import java.text.Collator;
import java.util.Comparator;

@SuppressWarnings("rawtypes")
final class LabelComparator implements Comparator
{
	private Collator collator;

	LabelComparator(PickerItemsLoader loader)
	{
		collator = Collator.getInstance();
	}

	public final int compare(Object a, Object b)
	{
		PickerItem alpha = (PickerItem) a;
		PickerItem beta = (PickerItem) b;

		return collator.compare(alpha.label, beta.label);
	}
}
