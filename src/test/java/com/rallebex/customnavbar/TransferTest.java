/*
 * Checks the first-run import of the demo's configuration into the full version. installDemo gives
 * the demo package a signature, registers the demo's preferences provider under AUTHORITY and
 * seeds the demo's preferences. The tests launch MainActivity, answer its transfer dialog and
 * compare the two preference files. The last test queries the provider directly through content
 * URIs of the form type/key.
 */
package com.rallebex.customnavbar;

import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ProviderInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;

import com.rallebex.customnavbar.demo.R;
import com.rallebex.customnavbar.demo.SharedPreferencesProviderDemo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.HashSet;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The full version's MainActivity, with the demo installed beside it: the demo's side is its
 * preferences provider over a second preferences file.
 */
@RunWith(RobolectricTestRunner.class)
public class TransferTest {

	/**
	 * Registered for the demo's provider in installDemo and used by query below.
	 */
	private static final String AUTHORITY = "com.rallebex.customnavbar.demo.sharedpreferences.provider";

	private static SharedPreferences full() {
		return Host.prefs();
	}

	private static SharedPreferences demo() {
		// With the "demo_" prefix added by the provider's context, this file stays separate from
		// full().
		return Host.app().getSharedPreferences("demo_customnavbar_prefs", Context.MODE_PRIVATE);
	}

	@Before
	public void installDemo() {
		// under Robolectric the app's own package is the demo's: it only needs a signature
		shadowOf(Host.app().getPackageManager()).getInternalMutablePackageInfo(Host.app().getString(R.string.package_demo_version))
				.signatures = new Signature[] {new Signature("c0ffee")};
		// The provider gets a context that prefixes "demo_" to every preferences name it asks for,
		// so both apps' files coexist in one process.
		SharedPreferencesProviderDemo provider = new SharedPreferencesProviderDemo();
		ProviderInfo info = new ProviderInfo();
		info.authority = AUTHORITY;
		provider.attachInfo(new ContextWrapper(Host.app()) {
			@Override
			public SharedPreferences getSharedPreferences(String name, int mode) {
				return super.getSharedPreferences("demo_" + name, mode);
			}
		}, info);
		ShadowContentResolver.registerProviderInternal(AUTHORITY, provider);
		// The seed holds one value of each kind the import has to carry: booleans, an int, a
		// two-entry set and a string.
		demo().edit().putBoolean("running", true).putBoolean("start_on_boot", true).putInt("alpha_dim", 40)
				.putStringSet("items", new HashSet<String>(Arrays.asList("a", "b"))).putString("startDir", "/sdcard/icons").commit();
	}

	private static AlertDialog transferDialog(MainActivity activity) {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// Identifies the transfer dialog by its title, so the test fails here if the latest dialog
		// is another one.
		assertEquals(Host.app().getString(R.string.title_transfer_configuration_from_demo_version), shadowOf(dialog).getTitle());
		return dialog;
	}

	@Test
	public void firstRunImportsTheDemosSettingsAndStopsTheDemo() throws Exception {
		MainActivity activity = Host.launch(MainActivity.class, null);

		// Accepting copies alpha_dim, items and startDir into full() and turns running and
		// start_on_boot off in the demo's file.
		transferDialog(activity).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idle();

		assertEquals(40, full().getInt("alpha_dim", 0));
		assertEquals(new HashSet<String>(Arrays.asList("a", "b")), full().getStringSet("items", null));
		assertEquals("/sdcard/icons", full().getString("startDir", null));
		assertFalse(demo().getBoolean("running", true));
		assertFalse(demo().getBoolean("start_on_boot", true));

		// The reset makes only dialogs from the second launch count; the latest one is then
		// expected not to be the transfer dialog.
		ShadowDialog.reset();
		Host.launch(MainActivity.class, null);
		assertNotEquals(Host.app().getString(R.string.title_transfer_configuration_from_demo_version),
				shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle());
	}

	@Test
	public void declinedOrCancelledTransferStartsTheRunningPanel() throws Exception {
		full().edit().putBoolean("running", true).commit();
		MainActivity activity = Host.launch(MainActivity.class, null);

		// Declining starts NavigationPanelService with the START action, because "running" was
		// set, and imports nothing: alpha_dim is not 40.
		transferDialog(activity).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Host.idle();
		Intent start = shadowOf(Host.app()).getNextStartedService();
		assertEquals("com.rallebex.navigationpanelservice.action.START", start.getAction());
		assertEquals(NavigationPanelService.class.getName(), start.getComponent().getClassName());
		assertNotEquals(40, full().getInt("alpha_dim", 0));

		// Setting first_run back to true brings the dialog back; cancelling it also starts the
		// panel.
		full().edit().putBoolean("first_run", true).commit();
		activity = Host.launch(MainActivity.class, null);
		transferDialog(activity).cancel();
		Host.idle();
		assertEquals("com.rallebex.navigationpanelservice.action.START", shadowOf(Host.app()).getNextStartedService().getAction());
	}

	@Test
	public void demoProviderAnswersEachTypeItKnowsAndRefusesOthers() {
		demo().edit().putLong("long", 7L).putFloat("float", 0.5f).commit();

		// A true boolean comes back as int 1; a stringset gives one row per entry; a missing key
		// gives no rows; the unknown type "double" throws IllegalArgumentException.
		assertEquals(1, query("boolean/running").getInt(0));
		assertEquals(40, query("int/alpha_dim").getInt(0));
		assertEquals(7L, query("long/long").getLong(0));
		assertEquals(0.5f, query("float/float").getFloat(0), 0);
		assertEquals("/sdcard/icons", query("string/startDir").getString(0));
		assertEquals(2, query("stringset/items").getCount());
		assertEquals(0, query("int/missing").getCount());
		try {
			query("double/alpha_dim");
			fail();
		} catch (IllegalArgumentException e) {
		}
	}

	private static Cursor query(String path) {
		Cursor cursor = Host.app().getContentResolver().query(Uri.parse("content://" + AUTHORITY + "/" + path), null, null, null, null);
		// Positions the cursor on row 0 for the single-value reads; the return value is not
		// checked, so an empty result is only checked through getCount.
		cursor.moveToFirst();
		return cursor;
	}
}
