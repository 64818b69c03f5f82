/*
 * Copies the public fields of a widget provider description into a subclass instance, so extra
 * values can travel with it; density, spanX and spanY are not set here and start at zero.
 */
package com.rallebex.customnavbar;

import android.appwidget.AppWidgetProviderInfo;
import android.os.Build;

public class AppWidgetInfoCopy extends AppWidgetProviderInfo
{
	private static final String logTag = AppWidgetInfoCopy.class.getName();

	public double density;
	public int spanX;
	public int spanY;

	public AppWidgetInfoCopy(AppWidgetProviderInfo info)
	{
		autoAdvanceViewId = info.autoAdvanceViewId;
		configure = info.configure;
		icon = info.icon;
		// Keyguard layout and widget category are copied only on API 17 and later, where those
		// fields exist.
		if (Build.VERSION.SDK_INT >= 17)
		{
			initialKeyguardLayout = info.initialKeyguardLayout;
		}
		initialLayout = info.initialLayout;
		label = info.label;
		minHeight = info.minHeight;
		minResizeHeight = info.minResizeHeight;
		minResizeWidth = info.minResizeWidth;
		minWidth = info.minWidth;
		previewImage = info.previewImage;
		provider = info.provider;
		resizeMode = info.resizeMode;
		updatePeriodMillis = info.updatePeriodMillis;
		if (Build.VERSION.SDK_INT >= 17)
		{
			widgetCategory = info.widgetCategory;
		}
	}
}
