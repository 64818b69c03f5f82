package com.rallebex.customnavbar.demo;

import android.app.AlertDialog;
import android.content.Intent;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.widget.TextView;

import com.rallebex.customnavbar.MainActivity;
import com.rallebex.utilities.DebugLog;

import java.util.regex.Pattern;

/**
 * Main activity of the demo app.
 */
public class MainActivityDemo extends MainActivity {

	public MainActivityDemo() {
		super(NavigationPanelServiceDemo.class);
	}

	@Override
	public final void setupUi() {
		// prefs and prefsEditor are used below, so initPreferences runs first.
		initPreferences();

		// 0 means no first launch has been stored. This run records the current time and starts
		// the one-week trial.
		long firstLaunch = prefs.getLong("first_launch", 0);
		if (firstLaunch == 0) {
			// this is the first execution of the demo
			prefsEditor.putLong("first_launch", System.currentTimeMillis());
			// first_launch is stored with commit(), which writes before returning.
			prefsEditor.commit();
		}
		else {
			long trialPeriod = System.currentTimeMillis() - firstLaunch;
			// The trial has expired when more than a week has passed, or when the clock is now
			// earlier than first_launch.
			if (trialPeriod < 0 || trialPeriod > DateUtils.WEEK_IN_MILLIS) {
				// instead of settings, we show a dialog asking to download the full version

				AlertDialog.Builder builder = new AlertDialog.Builder(this);

				// Create custom View which contains the link
				TextView view = new TextView(this);
				int paddingDp = 16;
				double density = getResources().getDisplayMetrics().densityDpi;
				double paddingPx = paddingDp * (density / 160.0);
				// Converts 16dp to pixels with rounding. At 480 dpi: 16 * 3 + 0.5 = 48.5, so 48
				// px.
				int padding = (int) (paddingPx + 0.5);
				// Vertical padding is half the horizontal padding, e.g. 24 px at 480 dpi.
				view.setPadding(padding, padding / 2, padding, padding / 2);
				view.setTextSize(18);
				TypedValue tv = new TypedValue();
				// Resolves the theme's primary text color so the custom TextView follows the
				// theme.
				getTheme().resolveAttribute(android.R.attr.textColorPrimary, tv, true);
				view.setTextColor(getResources().getColorStateList(tv.resourceId));

				// define an url which points to the full version in Google Play
				SpannableString url = new SpannableString("market://details?id=" + getString(R.string.package_full_version));

				// linkify replaces (automatically) the url with a link
				Pattern pattern = Pattern.compile("market://[A-Za-z0-9?=.:+]*");
				// The pattern accepts letters, digits and ?=.:+ so the whole market URL, package
				// name included, becomes one link.
				Linkify.addLinks(url, pattern, "market://");

				// fill custom view
				CharSequence text = TextUtils.concat(getString(R.string.text_trial_period_expired), " ", url,
				                               "\n", getString(R.string.text_trial_period_expired_end));
				SpannableString spanned = new SpannableString(text);
				view.setText(spanned);
				// LinkMovementMethod makes the link in the TextView clickable.
				view.setMovementMethod(LinkMovementMethod.getInstance());

				// show dialog
				builder.setTitle(R.string.title_trial_period_expired);
				builder.setView(view);
				// OK finishes the activity, so settings are not shown once the trial has expired.
				builder.setNeutralButton(android.R.string.ok, new FinishActivityListener(this));
				builder.show();
				// Returns early so showSettings is not reached.
				return;
			}
		}
		// trial period has not expired yet
		showSettings();
	}

	/*
	 * Shows the settings, asks for the accessibility service if needed and restarts the
	 * service if it was running.
	 */
	private void showSettings() {
		// The demo fragment replaces the activity's content view and is kept in settingsFragment.
		settingsFragment = new MainSettingsFragmentDemo();
		getFragmentManager().beginTransaction()
							.replace(android.R.id.content, settingsFragment)
							.commit();

		// The settings stay behind this dialog. OK leads to the system accessibility settings, and
		// Cancel just closes it.
		if (!isAccessibilityServiceEnabled()) {
			DebugLog.info(TAG, "Accessibility Service not enabled. Showing Dialog asking user to enable it.");
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.title_accessibility_service_is_not_running);
			builder.setIconAttribute(android.R.attr.alertDialogIcon);
			builder.setMessage(getString(R.string.text_accessibility_service_needs_to_be_activated_in_order_to_use_navigation_buttons)
					+ " "
					+ getString(R.string.text_please_click_on)
					+ " " + getString(android.R.string.ok) + ", "
					+ getString(R.string.text_select)
					+ " " + getString(R.string.accessibilityServiceLabel)
					+ " " + getString(R.string.text_and_enable_it) + ".");
			builder.setPositiveButton(android.R.string.ok, new AccessibilitySettingsListener(this));
			builder.setNegativeButton(android.R.string.cancel, null);
			builder.show();
		}

		// If the panel was running before, the service is started again with the START action.
		if (prefs.getBoolean("running", false)) {
			Intent intent = new Intent(this, serviceClass);
			intent.setAction("com.rallebex.navigationpanelservice.action.START");
			startService(intent);
		}
	}

	private static final String TAG = MainActivityDemo.class.getName();
}
