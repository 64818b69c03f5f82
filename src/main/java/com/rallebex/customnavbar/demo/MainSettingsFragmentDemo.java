package com.rallebex.customnavbar.demo;

import android.os.Bundle;
import android.preference.Preference;

import com.rallebex.customnavbar.SettingsFragment;

/**
 * Settings Fragment for the Demo app.
 * <p/>
 * Sets up the "Buy pro" preference.
 */
public class MainSettingsFragmentDemo extends SettingsFragment {

	public MainSettingsFragmentDemo() {
		// Fill arguments Bundle with extras for demo app
		Bundle args = new Bundle();
		// Passed through the arguments Bundle, which the framework keeps when it recreates the
		// fragment.
		args.putSerializable("nps_class", NavigationPanelServiceDemo.class);
		setArguments(args);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Setup "Buy pro" button
		Preference marketPref = findPreference("buy_pro");
		// Requires a buy_pro preference after super.onCreate. Otherwise findPreference returns
		// null.
		marketPref.setOnPreferenceClickListener(new BuyProListener(this));
	}

	private static final String TAG = MainSettingsFragmentDemo.class.getName();

}
