/*
 * Builds the picker's item list on a background thread according to the given intent's action:
 * activities for main and create-shortcut intents, installed widget providers for widget picking,
 * and panel items saved in shared preferences for the panel-item action. Each branch fills one
 * target list and sorts it, by display name, by collated label or by position. A null intent or
 * another action yields an empty list. onStartLoading forces a fresh load each time, and stopping
 * or resetting cancels one in progress.
 */
package com.rallebex.customnavbar;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.AsyncTaskLoader;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.rallebex.utilities.DebugLog;

public class PickerItemsLoader extends AsyncTaskLoader<List<PickerItem>>
{
	private static final String logTag = PickerItemsLoader.class.getName();

	private Context context;
	private Intent intent;

	private List<PickerItem> items;

	public PickerItemsLoader(Context context, Intent intent)
	{
		super(context);
		this.context = context;
		this.intent = intent;
	}

	@Override
	public List<PickerItem> loadInBackground()
	{
		List<PickerItem> list = new ArrayList<PickerItem>(200);
		collectItems(intent, list);
		return list;
	}

	private void collectItems(Intent intent, List<PickerItem> target)
	{
		if(intent != null)
		{
			PackageManager pm = context.getPackageManager();

			if (intent.getAction().equals(Intent.ACTION_MAIN)
					|| intent.getAction().equals(Intent.ACTION_CREATE_SHORTCUT))
			{
				// The package manager's list is sorted in place by display name before rows are
				// made, so the rows follow that order.
				List<ResolveInfo> list = pm.queryIntentActivities(intent, 0);
				Collections.sort(list, new ResolveInfo.DisplayNameComparator(pm));
				int size = list.size();
				for (int i = 0; i < size; ++i)
				{
					ResolveInfo resolveInfo = list.get(i);
					CharSequence label = resolveInfo.loadLabel(pm);
					// Falls back to the activity class name when no label loads.
					if (label == null && resolveInfo.activityInfo != null)
					{
						label = resolveInfo.activityInfo.name;
					}
					target.add(new PickerItem(label, resolveInfo.loadIcon(pm),
							resolveInfo.activityInfo.applicationInfo.packageName,
							resolveInfo.activityInfo.name));
				}
			}
			else if (intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_PICK))
			{
				AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
				List<AppWidgetProviderInfo> items = appWidgetManager.getInstalledProviders();
				if (items != null)
				{
					int length = items.size();
					for (int i = 0; i < length; ++i)
					{
						AppWidgetProviderInfo info = items.get(i);
						CharSequence label = info.label;
						Drawable icon = null;
						
						if (info.icon != 0)
						{
							try
							{
								// Icon density is three quarters of the screen's, rounded: 320 dpi
								// gives 320 * .75 + .5 = 240.5, cast down to 240.
								icon = pm.getResourcesForApplication(
										info.provider.getPackageName()).getDrawableForDensity(
										info.icon, (int) (context.getResources()
												.getDisplayMetrics().densityDpi * .75f + .5f));
							}
							catch (PackageManager.NameNotFoundException e)
							{
								DebugLog.warn(logTag,
										"NameNotFoundException: unable to load icon for: " + info.provider);
							}
						}
						
						// A missing icon is only logged; the item is still added with a null icon.
						if(icon == null)
						{
							DebugLog.warn(logTag, "icon == null for: " + info.provider);
						}

						target.add(new PickerItem(label, icon, info.provider.getPackageName(), info.provider.getClassName()));
					}
					
					Collections.sort(target, new LabelComparator(this));
				}
			}
			else if(intent.getAction().equals("com.rallebex.navigationpanelservice.action.PANEL_ITEM_PICK"))
			{
				// Optional filter; with no type array every stored type is accepted.
				int[] typeArray = intent.getIntArrayExtra("typearray");

				SharedPreferences sp = context.getSharedPreferences(
						"customnavbar_prefs", Context.MODE_PRIVATE);
				// Each string is one PanelItem in toJson form; when nothing is saved the default
				// empty set makes the loop do nothing.
				Set<String> itemStringsSet = sp.getStringSet("items", new HashSet<String>());
				
				Configuration config = context.getResources().getConfiguration();
				// Configuration uses 1 for portrait and 2 for landscape, so this gives 0 and 1 to
				// compare with each item's stored orientation; items saved for the other
				// orientation are skipped.
				int orientation = config.orientation - 1;
				
				boolean isPhoneLayout = NavigationPanelService.isPhoneLayout(context);

				for(String itemString : itemStringsSet)
				{
					PanelItem item = new PanelItem(itemString);
					if(item.getOrientation() == orientation)
					{
						if(typeArray != null)
						{
							if(!contains(typeArray, item.getType()))
							{
								continue;
							}
						}

						CharSequence name = item.getName();

			            Resources resources = null;
			            try
			            {
			            	// Resources stay null for an item without a package or whose package
			            	// is not found; a stored bitmap icon still works then, but an iconRes
			            	// icon needs them.
			            	if(item.getPackageName() != null)
			            	{
				                resources = pm.getResourcesForApplication(item.getPackageName());
			            	}
			            }
						catch (PackageManager.NameNotFoundException e)
						{
							DebugLog.error(logTag, e);
						}

						Drawable icon;
				        if(item.getIcon() != null)
				        {
				            icon = new BitmapDrawable(resources, item.getIcon());
				        }
				        else if(item.getIconRes()!=0 && resources != null)
				        {
				            icon = resources.getDrawable(item.getIconRes());
				        }
				        else
				        {
				        	DebugLog.error(logTag, "no icon or iconres for item: " + item);
				        	// Items with neither a bitmap icon nor a loadable resource icon are
				        	// left out of the list.
				        	continue;
				        }


						int pos;
						// Phone layout orders rows by horizontal position, other layouts by
						// vertical.
						if(isPhoneLayout)
						{
							pos = item.getXPos();
						}
						else
						{
							pos = item.getYPos();
						}

						Drawable userIcon;
						if(item.getIconUser() != null)
						{
							userIcon = new BitmapDrawable(resources, item.getIconUser());
						}
						else
						{
							// Without a user icon, the stored icon serves as both main and
							// fallback image, so the row shows it twice.
							userIcon = icon;
						}
						
						target.add(new PickerItem(name, userIcon, icon, pos, item.getId()));
					}
				}
				
				// Collections.sort is stable, so items with equal positions keep the set's
				// iteration order.
				Collections.sort(target, new PositionComparator(this));
			}
		}
	}

	private static boolean contains(int[] values, int value)
	{
		boolean retval = false;

		for (int v : values)
		{
			if(v == value)
			{
				retval = true;
				break;
			}
		}

		return retval;
	}

	@Override
	protected void onStartLoading()
	{
		// Clears any pending content-change flag, since forceLoad starts a new load regardless.
		takeContentChanged();
		forceLoad();
	}

	@Override
	protected void onStopLoading()
	{
		cancelLoad();
	}

	@Override
	protected void onReset()
	{
		super.onReset();

		// Ensure the loader is stopped
		onStopLoading();

		items = null;
	}
}
