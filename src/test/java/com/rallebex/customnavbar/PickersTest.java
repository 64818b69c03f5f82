/*
 * Tests the demo's app and shortcut pickers. install registers activities of other packages with
 * the shadow package manager. open clicks a preference and waits until the dialog's list has rows,
 * and labels and tap read and click that list by label. A picked entry becomes a PanelItem in the
 * service returned by host.deliver(), which the tests then tap or inspect.
 */
package com.rallebex.customnavbar;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.ShapeDrawable;
import android.widget.ListView;

import com.rallebex.customnavbar.demo.MainActivityDemo;
import com.rallebex.customnavbar.demo.NavigationPanelServiceDemo;
import com.rallebex.customnavbar.demo.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PickersTest {

	/**
	 * JUnit creates a new instance per test, so each test has its own Host, stopped in tearDown.
	 */
	private final Host host = new Host();

	@After
	public void tearDown() {
		host.stop();
	}

	/** Installs another app's activity that answers the action. */
	static ComponentName install(String name, String action, String category) {
		PackageManager pm = Host.app().getPackageManager();
		// The package is the lowercased name under com.example and the class is the name as given,
		// so "Zebra" gives com.example.zebra and com.example.Zebra.
		ComponentName component = new ComponentName("com.example." + name.toLowerCase(), "com.example." + name);
		ActivityInfo info = shadowOf(pm).addActivityIfNotPresent(component);
		// The label is what labels() reads back and tap() matches against.
		info.nonLocalizedLabel = name;
		IntentFilter filter = new IntentFilter(action);
		if (category != null)
			filter.addCategory(category);
		shadowOf(pm).addIntentFilterForActivity(component, filter);
		// A drawn icon, as adaptive and vector icons are, not a bitmap.
		ShapeDrawable icon = new ShapeDrawable();
		// The 96 by 48 intrinsic size is what lets the first test expect an item 96 wide.
		icon.setIntrinsicWidth(96);
		icon.setIntrinsicHeight(48);
		shadowOf(pm).addActivityIcon(component, icon);
		return component;
	}

	/** Opens the picker of the preference and waits for its list. */
	static ListView open(Activity activity, String key) throws Exception {
		Host.click(activity, key);
		final ListView list = (ListView) ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.listView);
		// Host.settle gets the condition that the adapter has at least one row; the list is
		// returned only after that holds.
		Host.settle(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter().getCount() > 0;
			}
		});
		return list;
	}

	static List<String> labels(ListView list) {
		List<String> labels = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); ++i) {
			Object item = list.getAdapter().getItem(i);
			// PickerItem rows give their label; any other row gives its toString.
			labels.add(item instanceof PickerItem ? ((PickerItem) item).label.toString() : item.toString());
		}
		return labels;
	}

	static void tap(ListView list, String label) {
		// The position is the label's index in the same order labels() reads.
		list.performItemClick(null, labels(list).indexOf(label), 0);
		Host.idle();
	}

	@Test
	public void pickedAppBecomesAnItemThatStartsIt() throws Exception {
		ComponentName zebra = install("Zebra", Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER);
		install("Atlas", Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER);
		MainActivityDemo activity = host.running();

		ListView list = open(activity, "add_app");
		// The labels are expected in name order, with this app's own launcher entry among them.
		assertEquals(Arrays.asList("Atlas", Host.app().getString(R.string.app_name), "Zebra"), labels(list));
		tap(list, "Zebra");
		NavigationPanelServiceDemo service = host.deliver();

		PanelItem item = (PanelItem) service.items.firstEntry().getValue();
		assertEquals("Zebra", item.getName());
		assertEquals(96, item.getWidth());
		Host.tap(item.getView());
		assertEquals(zebra, shadowOf(Host.app()).getNextStartedActivity().getComponent());

		// checkActivities(true) makes starting an unresolvable activity fail. After Zebra's
		// package is removed, the tap shows the not-found toast instead.
		shadowOf(Host.app()).checkActivities(true);
		shadowOf(Host.app().getPackageManager()).removePackage(zebra.getPackageName());
		Host.tap(item.getView());
		assertEquals(Host.app().getString(R.string.text_application_not_found), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void chosenShortcutMakerIsAskedAndItsShortcutBecomesAnItem() throws Exception {
		ComponentName maker = install("Contact", Intent.ACTION_CREATE_SHORTCUT, null);
		MainActivityDemo activity = host.running();

		tap(open(activity, "add_shortcut"), "Contact");
		// Picking a shortcut maker starts it for a result; the test answers with the shortcut's
		// intent, name and a 48 by 48 bitmap icon.
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(maker, request.getComponent());
		Intent call = new Intent(Intent.ACTION_CALL, android.net.Uri.parse("tel:123"));
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
				.putExtra(Intent.EXTRA_SHORTCUT_INTENT, call)
				.putExtra(Intent.EXTRA_SHORTCUT_NAME, "Call Bob")
				.putExtra(Intent.EXTRA_SHORTCUT_ICON, Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888)));
		NavigationPanelServiceDemo service = host.deliver();

		PanelItem item = (PanelItem) service.items.firstEntry().getValue();
		// The result becomes a type 2 item carrying that name, the tel:123 data and an icon.
		assertEquals(2, item.getType());
		assertEquals("Call Bob", item.getName());
		assertEquals("tel:123", item.getIntent().getDataString());
		assertNotNull(item.getIcon());

		// The second round sends a resource icon instead of a bitmap, which is expected to resolve
		// to a nonzero resource id.
		Intent.ShortcutIconResource vector = new Intent.ShortcutIconResource();
		vector.packageName = maker.getPackageName();
		vector.resourceName = "android:drawable/ic_info";
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		Host.idle();
		tap(open(activity, "add_shortcut"), "Contact");
		request = shadowOf(activity).getNextStartedActivityForResult().intent;
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
				.putExtra(Intent.EXTRA_SHORTCUT_INTENT, call)
				.putExtra(Intent.EXTRA_SHORTCUT_NAME, "Call Ann")
				.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, vector));
		item = (PanelItem) ((NavigationPanelServiceDemo) host.deliver()).items.lastEntry().getValue();
		assertEquals("Call Ann", item.getName());
		assertNotEquals(0, item.getIconRes());
	}
}
