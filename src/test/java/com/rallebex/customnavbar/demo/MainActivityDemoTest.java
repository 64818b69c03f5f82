/*
 * Launches the demo settings as the launcher does and checks the prompt for its accessibility
 * service. The prompt shows when the service is off and leads to the system accessibility
 * settings. It is absent when the shadow AccessibilityManager lists the service as enabled.
 */
package com.rallebex.customnavbar.demo;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.accessibility.AccessibilityManager;

import com.rallebex.customnavbar.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityDemoTest {

	private static Intent launcherIntent() {
		return Host.app().getPackageManager().getLaunchIntentForPackage(Host.app().getPackageName());
	}

	@Test
	public void launchShowsSettingsAndAsksForTheAccessibilityService() throws Exception {
		MainActivityDemo activity = Host.launch(MainActivityDemo.class, launcherIntent());

		assertNotNull(Host.preference(activity, "running"));
		// A stored first launch above the 0 default shows that the launch recorded the start of
		// the trial.
		assertTrue(Host.prefs().getLong("first_launch", 0) > 0);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idle();
		assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
	}

	@Test
	public void noDialogWhenTheAccessibilityServiceIsOn() throws Exception {
		// Listing the demo service's component as enabled is how the app is made to see the
		// service as on.
		AccessibilityServiceInfo info = new AccessibilityServiceInfo();
		info.setComponentName(new android.content.ComponentName(Host.app(), SystemNavigationAccessibilityServiceDemo.class));
		shadowOf((AccessibilityManager) Host.app().getSystemService(Context.ACCESSIBILITY_SERVICE))
				.setEnabledAccessibilityServiceList(Collections.singletonList(info));

		MainActivityDemo activity = Host.launch(MainActivityDemo.class, launcherIntent());

		assertNotNull(Host.preference(activity, "running"));
		// No dialog was created at all, not just none showing.
		assertNull(ShadowDialog.getLatestDialog());
	}
}
