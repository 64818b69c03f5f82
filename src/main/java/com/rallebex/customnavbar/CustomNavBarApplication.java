package com.rallebex.customnavbar;

import android.app.Application;

import com.rallebex.customnavbar.demo.R;

/**
 * Knows whether this is the demo and whether the settings screen is in front.
 */
public class CustomNavBarApplication extends Application {

	/**
	 * False until onCreate runs, so isDemo answers true before then.
	 */
	private static boolean fullVersion = false;
	private static boolean activityVisible = false;

	@Override
	public void onCreate() {
		super.onCreate();
		// Demo and full version differ by package name: any package other than the demo's counts
		// as full.
		fullVersion = !getString(R.string.package_demo_version).equals(getPackageName());
	}

	public static boolean isDemo() {
		return !fullVersion;
	}

	public static boolean isFullVersion() {
		return fullVersion;
	}

	public static void activityResumed() {
		activityVisible = true;
	}

	public static void activityPaused() {
		activityVisible = false;
	}
}
