/*
 * Checks the demo's one-week trial under Robolectric: each test backdates the stored
 * "first_launch" time, then launches the settings activity, starts the panel service or sends a
 * system broadcast, and asserts what shows or runs. The shared Host is stopped after every test,
 * so each test starts without a panel left running from the one before.
 */
package com.rallebex.customnavbar.demo;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.text.format.DateUtils;
import android.widget.TextView;

import com.rallebex.customnavbar.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DemoTest {

	private final Host host = new Host();

	@After
	public void tearDown() {
		host.stop();
	}

	/** Stores a first launch that lies the given time back. */
	private static void firstLaunchAgo(long millis) {
		// commit writes synchronously, so the value is in place before the launch reads it; with a
		// week plus an hour the stored time is now minus 169 hours.
		Host.prefs().edit().putLong("first_launch", System.currentTimeMillis() - millis).commit();
	}

	@Test
	public void afterAWeekTheStoreLinkShowsInsteadOfTheSettings() throws Exception {
		// An hour past the week puts the launch outside the trial; the next test uses an hour
		// short of it.
		firstLaunchAgo(DateUtils.WEEK_IN_MILLIS + DateUtils.HOUR_IN_MILLIS);
		MainActivityDemo activity = Host.launch(MainActivityDemo.class, null);

		// No fragment in the content view means the settings were not shown.
		assertNull(activity.getFragmentManager().findFragmentById(android.R.id.content));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(Host.app().getString(R.string.title_trial_period_expired), shadowOf(dialog).getTitle());
		assertTrue(((TextView) shadowOf(dialog).getView()).getText().toString().contains("market://details?id=com.rallebex.customnavbar"));
		// The neutral button is expected to close the activity once the main looper has run.
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		Host.idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void withinTheWeekTheSettingsShow() throws Exception {
		firstLaunchAgo(DateUtils.WEEK_IN_MILLIS - DateUtils.HOUR_IN_MILLIS);
		MainActivityDemo activity = Host.launch(MainActivityDemo.class, null);

		assertNotNull(Host.preference(activity, "running"));
	}

	@Test
	public void runningPanelStopsItselfAtTheEndOfTheTrial() throws Exception {
		// One minute of trial is left; running the main looper two minutes ahead takes it past the
		// end, after which deliver must return null and the expiry toast must be the latest one.
		firstLaunchAgo(DateUtils.WEEK_IN_MILLIS - DateUtils.MINUTE_IN_MILLIS);
		Host.app().startService(new Intent(Host.app(), NavigationPanelServiceDemo.class)
				.setAction("com.rallebex.navigationpanelservice.action.START"));
		host.deliver();

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
		assertNull(host.deliver());
		assertEquals(Host.app().getString(R.string.text_trial_period_expired_toast), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void buyProOpensTheFullVersionsStorePage() throws Exception {
		MainActivityDemo activity = Host.launch(MainActivityDemo.class, null);

		Host.click(activity, "buy_pro");

		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.rallebex.customnavbar", store.getDataString());
	}

	@Test
	public void bootStartsThePanelWhenAskedAndOnlyWithinTheTrial() throws Exception {
		Host.prefs().edit().putBoolean("start_on_boot", true).commit();
		firstLaunchAgo(DateUtils.DAY_IN_MILLIS);
		Host.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		Host.idle();
		assertNotNull(host.deliver());
		// Stopping here keeps the panel from the first boot out of the second check.
		host.stop();

		// Eight days back lies outside the trial, so the same boot must now start nothing.
		firstLaunchAgo(DateUtils.WEEK_IN_MILLIS + DateUtils.DAY_IN_MILLIS);
		Host.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		Host.idle();
		assertNull(host.deliver());
	}

	@Test
	public void updateRestartsARunningPanelAndShutdownStopsIt() throws Exception {
		firstLaunchAgo(DateUtils.DAY_IN_MILLIS);
		Host.prefs().edit().putBoolean("running", true).commit();
		Host.app().sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
		Host.idle();
		assertNotNull(host.deliver());

		Host.app().sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
		Host.idle();
		assertNull(host.deliver());
		assertTrue(Host.prefs().contains("items"));
		// The default of true makes this pass only if shutdown stored false under "running".
		assertFalse(Host.prefs().getBoolean("running", true));
	}
}
