/*
 * Widget host that creates NavWidgetHostView instances, sizing and scaling each one from an
 * AppWidgetInfoCopy when the provider info is one.
 */
package com.rallebex.customnavbar;

import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;

public class NavWidgetHost extends AppWidgetHost {
	private static final String TAG = NavWidgetHost.class.getName();

	public NavWidgetHost(final Context context, final int hostId) {
		super(context, 0);
	}

	@Override
	protected AppWidgetHostView onCreateView(final Context context, final int appWidgetId, final AppWidgetProviderInfo appWidget) {
		final NavWidgetHostView view = new NavWidgetHostView(context);

		// Plain provider info leaves the view at width and height 0 and scale 1, so its content is
		// not sized until the setters are called.
		if (appWidget instanceof AppWidgetInfoCopy) {
			final AppWidgetInfoCopy info = (AppWidgetInfoCopy)appWidget;
			view.setWidgetWidth(info.spanX);
			view.setWidgetHeight(info.spanY);
			view.setScale(info.density);
		}

		return view;
	}
}
