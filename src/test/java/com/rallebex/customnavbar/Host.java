package com.rallebex.customnavbar;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.accessibilityservice.IAccessibilityServiceClient;
import android.accessibilityservice.IAccessibilityServiceConnection;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.rallebex.customnavbar.demo.MainActivityDemo;
import com.rallebex.customnavbar.demo.SystemNavigationAccessibilityServiceDemo;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.time.Duration;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper standing for Android around the app: it starts activities as the launcher does and
 * hands the intents the app sends to services, as the system would.
 */
public final class Host {

	/**
	 * At most one service at a time; deliver builds it from the first started intent.
	 */
	public ServiceController<? extends Service> service;
	/**
	 * Increases by one per delivered start, first id 1.
	 */
	private int startId;

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	public static SharedPreferences prefs() {
		// Tests seed and read this preferences file directly.
		return app().getSharedPreferences("customnavbar_prefs", Context.MODE_PRIVATE);
	}

	public static void idle() {
		// Runs the main looper's tasks that are due now.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until done holds, while background threads work. */
	public static void settle(Callable<Boolean> done) throws Exception {
		// Up to 2000 rounds of 5 ms, about 10 seconds, before failing.
		for (int i = 0; i < 2000 && !done.call(); ++i) {
			Thread.sleep(5);
			idle();
		}
		// Checked once more, so a condition met in the last round still passes.
		assertTrue("timed out", done.call());
	}

	/** Starts the activity with the intent and waits until StartupCheck has built its UI. */
	public static <T extends Activity> T launch(final Class<T> activityClass, Intent intent) throws Exception {
		final T activity = Robolectric.buildActivity(activityClass, intent).setup().get();
		settle(new Callable<Boolean>() {
			public Boolean call() {
				// Either a fragment in the content area or a shown dialog counts as built.
				return activity.getFragmentManager().findFragmentById(android.R.id.content) != null
						|| org.robolectric.shadows.ShadowDialog.getLatestDialog() != null;
			}
		});
		return activity;
	}

	public static Preference preference(Activity activity, String key) {
		return ((PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content)).findPreference(key);
	}

	/** The overlay windows that the context has added. */
	public static java.util.List<android.view.View> windows(android.content.Context context) {
		// The shadow of the window manager lists the views added to it.
		return ((org.robolectric.shadows.ShadowWindowManagerImpl) org.robolectric.shadow.api.Shadow.extract(
				context.getSystemService(android.content.Context.WINDOW_SERVICE))).getViews();
	}

	/** Binds and connects the accessibility service as Android does once the user enables it. */
	public static SystemNavigationAccessibilityServiceDemo connectAccessibility() throws Exception {
		SystemNavigationAccessibilityServiceDemo service = Robolectric.buildService(SystemNavigationAccessibilityServiceDemo.class).create().get();
		IBinder binder = service.onBind(new Intent(AccessibilityService.SERVICE_INTERFACE));
		IAccessibilityServiceClient.Stub.asInterface(binder).init(new IAccessibilityServiceConnection.Default() {
			private AccessibilityServiceInfo info = new AccessibilityServiceInfo();

			public AccessibilityServiceInfo getServiceInfo() {
				return info;
			}

			public void setServiceInfo(AccessibilityServiceInfo info) {
				this.info = info;
			}
		}, 1, new Binder());
		// Runs the work init posts to the main looper.
		idle();
		return service;
	}

	/** A finger's tap on the view. */
	public static void tap(View view) {
		// At (1, 1), inside the view's top left corner.
		tap(view, 1, 1);
	}

	public static void tap(View view, float x, float y) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		// Up 50 ms after down, under the long press timeout, so it reads as a tap.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		idle();
	}

	/** A finger's long press on the view, moved by dx and dy before it lifts. */
	public static void drag(View view, float dx, float dy) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		// Waits past the long press timeout so the long press fires before the move.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 50));
		view.dispatchTouchEvent(MotionEvent.obtain(now, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, 10 + dx, 10 + dy, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10 + dx, 10 + dy, 0));
		idle();
	}

	/** Taps the preference's row on the settings screen. */
	public static void click(Activity activity, String key) {
		PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
		ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
		ListAdapter adapter = fragment.getPreferenceScreen().getRootAdapter();
		// Clicks every row whose item is the preference for the key.
		for (int i = 0; i < adapter.getCount(); ++i)
			if (adapter.getItem(i) == fragment.findPreference(key))
				list.performItemClick(null, i, adapter.getItemId(i));
		idle();
	}

	/** The preference's row on the settings screen, scrolled into view. */
	public static View row(Activity activity, String key) {
		PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
		ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
		ListAdapter adapter = fragment.getPreferenceScreen().getRootAdapter();
		int position = 0;
		// The key has to be on the screen.
		while (adapter.getItem(position) != fragment.findPreference(key))
			++position;
		list.setSelection(position);
		idle();
		// Child indices count from the first visible row, not from the top of the list.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	/** The views of the class in the tree. */
	public static <T extends View> java.util.List<T> views(View root, Class<T> viewClass) {
		java.util.List<T> found = new java.util.ArrayList<T>();
		// The root counts too; children follow depth first.
		if (viewClass.isInstance(root))
			found.add(viewClass.cast(root));
		if (root instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); ++i)
				found.addAll(views(((android.view.ViewGroup) root).getChildAt(i), viewClass));
		return found;
	}

	/** Launches the settings with the panel running. */
	public MainActivityDemo running() throws Exception {
		// commit writes at once, so the launched activity sees running.
		prefs().edit().putBoolean("running", true).commit();
		MainActivityDemo activity = launch(MainActivityDemo.class, null);
		deliver();
		return activity;
	}

	/** Hands the services started or stopped since the last call to them, as Android would. */
	@SuppressWarnings("unchecked")
	public <T extends Service> T deliver() throws Exception {
		ShadowApplication shadow = shadowOf(app());
		// Started services are drained in order; the class comes from the first intent's
		// component.
		for (Intent intent; (intent = shadow.getNextStartedService()) != null; ) {
			if (service == null)
				service = Robolectric.buildService((Class<? extends Service>) Class.forName(intent.getComponent().getClassName()), intent).create();
			// Every start intent goes to the same controller.
			service.withIntent(intent).startCommand(0, ++startId);
			idle();
		}
		for (Intent intent; (intent = shadow.getNextStoppedService()) != null; )
			stop();
		// A service that stopped itself is destroyed, as Android would.
		if (service != null && shadowOf(service.get()).isStoppedBySelf())
			stop();
		// Unchecked cast: the caller picks the type.
		return service == null ? null : (T) service.get();
	}

	public void stop() {
		if (service != null)
			service.destroy();
		// Cleared so the next deliver builds a fresh service.
		service = null;
		idle();
	}
}
