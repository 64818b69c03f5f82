/*
 * Tests widgets on the panel. provider registers a widget provider with the shadow
 * AppWidgetManager, allocate fixes the id the activity's widget host hands out next, and pick
 * chooses a provider from the add_widget list. From there the tests follow binding, the bind and
 * configure screens, and resize and scale gestures made of raw MotionEvents. They also check how
 * saved widgets are restored, dropped or laid out again on rotation.
 */
package com.rallebex.customnavbar;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.SeekBar;

import com.rallebex.customnavbar.demo.MainActivityDemo;
import com.rallebex.customnavbar.demo.R;
import com.rallebex.customnavbar.demo.NavigationPanelServiceDemo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetHost;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

	/**
	 * JUnit creates a new instance per test, so each test has its own Host, stopped in tearDown.
	 */
	private final Host host = new Host();

	@After
	public void tearDown() {
		host.stop();
	}

	/** A widget provider of another app, installed on the device. */
	static AppWidgetProviderInfo provider(String name) {
		AppWidgetProviderInfo info = new AppWidgetProviderInfo();
		// Every provider is in the com.example.widgets package; the name sets its class and label,
		// and both minimum and resize minimum are 80 by 40.
		info.provider = new ComponentName("com.example.widgets", "com.example.widgets." + name);
		info.label = name;
		info.minWidth = info.minResizeWidth = 80;
		info.minHeight = info.minResizeHeight = 40;
		info.providerInfo = new ActivityInfo();
		info.providerInfo.packageName = info.provider.getPackageName();
		// Once added, it is listed among the installed providers, which the widget picker's list
		// is expected to show.
		shadowOf(AppWidgetManager.getInstance(Host.app())).addInstalledProvider(info);
		return info;
	}

	/** Tells Robolectric's widget host the id that it allocates next. */
	private static void allocate(MainActivityDemo activity, int appWidgetId) {
		// Reads the activity's private widgetHost field, so the activity must exist first. For
		// example, allocate(activity, 7) followed by pick gives the widget id 7.
		shadowOf((AppWidgetHost) ReflectionHelpers.getField(activity, "widgetHost")).setAppWidgetIdToAllocate(appWidgetId);
	}

	/** Opens the widget picker and picks the widget. */
	private static void pick(MainActivityDemo activity, String label) throws Exception {
		Host.click(activity, "add_widget");
		final ListView list = (ListView) ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.listView);
		// Waits until the picker's list has rows, then clicks each row whose label equals the
		// given one.
		Host.settle(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter().getCount() > 0;
			}
		});
		for (int i = 0; i < list.getAdapter().getCount(); ++i)
			if (label.equals(((PickerItem) list.getAdapter().getItem(i)).label))
				list.performItemClick(null, i, i);
		Host.idle();
	}

	/** Adds the Clock widget through the picker, with binding allowed. */
	private PanelItem addClock() throws Exception {
		provider("Clock");
		// Binding is allowed here, so the test expects no bind screen: the id goes straight to the
		// widget, and the item appears on the next deliver.
		shadowOf(AppWidgetManager.getInstance(Host.app())).setAllowedToBindAppWidgets(true);
		MainActivityDemo activity = host.running();
		allocate(activity, 7);
		pick(activity, "Clock");
		return (PanelItem) ((NavigationPanelServiceDemo) host.deliver()).items.firstEntry().getValue();
	}

	@Test
	public void pickedWidgetIsBoundAndAdded() throws Exception {
		// A second provider is installed so the test also shows that the picked one, Clock, is the
		// one bound.
		provider("Weather");

		PanelItem item = addClock();

		// The widget item carries type 3, is bound to Clock's provider, is 96 wide for a provider
		// with an 80 minimum width, and uses NavWidgetHostView.
		assertEquals(3, item.getType());
		assertEquals("Clock", AppWidgetManager.getInstance(Host.app()).getAppWidgetInfo(item.getWidgetId()).label);
		assertEquals(96, item.getWidth());
		assertTrue(item.getView() instanceof NavWidgetHostView);
	}

	/** Records the widget ids freed, which Robolectric's host does not keep track of. */
	@Implements(AppWidgetHost.class)
	public static class RecordingWidgetHost extends ShadowAppWidgetHost {
		/**
		 * Static so the test can read it through the class; each deleteAppWidgetId call appends
		 * its id and frees nothing.
		 */
		static final List<Integer> deleted = new ArrayList<Integer>();

		@Implementation
		protected void deleteAppWidgetId(int appWidgetId) {
			deleted.add(appWidgetId);
		}
	}

	@Test
	@Config(shadows = RecordingWidgetHost.class)
	public void bindScreenAndConfigureActivityAreAskedAndCancelFreesTheId() throws Exception {
		// With a configure activity set and binding not allowed, picking goes through two screens:
		// first the bind screen, then the configure activity.
		AppWidgetProviderInfo clock = provider("Clock");
		clock.configure = new ComponentName("com.example.widgets", "com.example.widgets.Configure");
		MainActivityDemo activity = host.running();
		allocate(activity, 7);

		pick(activity, "Clock");
		Intent bind = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(AppWidgetManager.ACTION_APPWIDGET_BIND, bind.getAction());
		// The test binds id 7 itself, as the system's bind screen would, then returns RESULT_OK
		// with the request's extras copied into the result.
		shadowOf(AppWidgetManager.getInstance(Host.app())).bindAppWidgetId(7, clock.provider);
		shadowOf(activity).receiveResult(bind, Activity.RESULT_OK, new Intent().putExtras(bind));
		Intent configure = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(clock.configure, configure.getComponent());
		// Confirming the configure activity adds the item with widget id 7.
		shadowOf(activity).receiveResult(configure, Activity.RESULT_OK, new Intent().putExtras(configure));
		NavigationPanelServiceDemo service = host.deliver();
		assertEquals(7, ((PanelItem) service.items.firstEntry().getValue()).getWidgetId());

		// The next allocation is 8. After the neutral button, Clock is picked again, and
		// cancelling its bind screen deletes id 8, the only id deleted.
		allocate(activity, 8);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		Host.idle();
		pick(activity, "Clock");
		bind = shadowOf(activity).getNextStartedActivityForResult().intent;
		shadowOf(activity).receiveResult(bind, Activity.RESULT_CANCELED, new Intent().putExtras(bind));
		assertEquals(Arrays.asList(8), RecordingWidgetHost.deleted);
	}

	/**
	 * Shows the widget's content, as the widget service does on the provider's first update;
	 * Robolectric's AppWidgetHostView leaves out prepareView.
	 */
	private static NavWidgetHostView showContent(PanelItem item) {
		// Gives the host view a green child through prepareView and addView, then idles so layout
		// has run before any gesture.
		NavWidgetHostView view = (NavWidgetHostView) item.getView();
		View content = new View(view.getContext());
		content.setBackgroundColor(Color.GREEN);
		view.prepareView(content);
		view.addView(content);
		Host.idle();
		return view;
	}

	private static void touch(View view, int action, float x) {
		long now = SystemClock.uptimeMillis();
		// A one-pointer event at y 10 with the given x and action; down time and event time are
		// equal, and meta state is 0.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, 10, 0));
	}

	/** A long press lifted without moving: the widget enters resize mode. */
	private static void longPress(View view) {
		touch(view, MotionEvent.ACTION_DOWN, 10);
		// Holds 50 ms past the long-press timeout, lifts at the same x, then idles 500 ms so
		// whatever the long press started can finish.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 50));
		touch(view, MotionEvent.ACTION_UP, 10);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	@Test
	public void longPressResizesAWidgetWithinTheFreeSpaceAndATapScalesIt() throws Exception {
		PanelItem item = addClock();
		NavWidgetHostView view = showContent(item);

		longPress(view);
		assertTrue(view.isSizing());

		// A drag from x 90 to 500 asks for more than the bar has: the width is capped at 320, the
		// free space for this only widget, in both the item and its window layout params.
		touch(view, MotionEvent.ACTION_DOWN, 90);
		touch(view, MotionEvent.ACTION_MOVE, 500);
		touch(view, MotionEvent.ACTION_UP, 500);
		touch(view, MotionEvent.ACTION_MOVE, 200);
		touch(view, MotionEvent.ACTION_UP, 200);
		// The outside touch ends sizing once the looper has run for 200 ms.
		touch(view, MotionEvent.ACTION_OUTSIDE, 0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertFalse(view.isSizing());
		assertEquals(320, item.getWidth());
		assertEquals(320, item.getLayoutParams().width);

		// A tap during sizing opens the scale dialog. Holding the increase button for 250 ms gives
		// 1.25, and setting the seek bar to 190 gives 2.0 on both the view and the item.
		longPress(view);
		touch(view, MotionEvent.ACTION_DOWN, 160);
		touch(view, MotionEvent.ACTION_UP, 160);
		Dialog scale = ShadowDialog.getLatestDialog();
		Host.idle();
		touch(scale.findViewById(R.id.buttonInc), MotionEvent.ACTION_DOWN, 1);
		Host.idle();
		touch(scale.findViewById(R.id.buttonInc), MotionEvent.ACTION_MOVE, 2);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
		touch(scale.findViewById(R.id.buttonInc), MotionEvent.ACTION_UP, 1);
		assertEquals(1.25, item.getScale(), 1e-9);
		((SeekBar) scale.findViewById(R.id.seekBarScaleDialog)).setProgress(190);
		assertEquals(2.0, view.getScale(), 1e-9);
		assertEquals(2.0, item.getScale(), 1e-9);
	}

	@Test
	public void aWidgetTooLargeForASnapshotStillEntersResizeMode() throws Exception {
		AppWidgetProviderInfo clock = provider("Clock");
		shadowOf(AppWidgetManager.getInstance(Host.app())).bindAppWidgetId(5, clock.provider);
		// A restored widget bound to id 5 with scale 10 on a 96 by 48 item; the long press still
		// starts sizing.
		PanelItem saved = new PanelItem(3, null, null, null, 5, 0, null, 0);
		saved.setWidth(96);
		saved.setHeight(48);
		saved.setScale(10);
		Host.prefs().edit().putStringSet("items", Collections.singleton(saved.toJson())).commit();
		host.running();
		NavWidgetHostView view = showContent((PanelItem) ((NavigationPanelServiceDemo) host.deliver()).items.get(3));

		longPress(view);
		assertTrue(view.isSizing());
	}

	@Test
	public void aWidgetWhoseProviderIsGoneIsDroppedWithAToast() throws Exception {
		// Widget id 9 was never bound, so on restore the item is dropped, the map stays empty and
		// the widget-removed toast shows.
		PanelItem saved = new PanelItem(3, null, null, null, 9, 0, null, 0);
		saved.setWidth(96);
		saved.setHeight(48);
		Host.prefs().edit()
				.putStringSet("items", Collections.singleton(saved.toJson())).commit();

		host.running();
		NavigationPanelServiceDemo service = host.deliver();

		assertTrue(service.items.isEmpty());
		assertEquals(Host.app().getString(R.string.text_widget_was_removed), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void rotationLaysTheWidgetsOutAgain() throws Exception {
		AppWidgetProviderInfo clock = provider("Clock");
		shadowOf(AppWidgetManager.getInstance(Host.app())).bindAppWidgetId(5, clock.provider);
		// An orientation 1 widget restored in portrait stays hidden. After the switch to landscape
		// it is shown, gets a new layout params object and is still among the service's windows.
		PanelItem saved = new PanelItem(3, null, null, null, 5, 0, null, 0);
		saved.setOrientation(1);
		saved.setWidth(48);
		saved.setHeight(96);
		Host.prefs().edit()
				.putStringSet("items", Collections.singleton(saved.toJson())).commit();
		host.running();
		NavigationPanelServiceDemo service = host.deliver();
		PanelItem item = (PanelItem) service.items.get(3);
		WindowManager.LayoutParams portraitParams = item.getLayoutParams();
		assertEquals(View.INVISIBLE, item.getView().getVisibility());

		RuntimeEnvironment.setQualifiers("+land");
		Host.app().sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
		Host.idle();

		assertEquals(View.VISIBLE, item.getView().getVisibility());
		assertNotSame(portraitParams, item.getLayoutParams());
		assertTrue(Host.windows(service).contains(item.getView()));
	}
}
