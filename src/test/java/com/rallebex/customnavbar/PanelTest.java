/*
 * Drives the demo app end to end under Robolectric. Each test either stores items in the "items"
 * preference or clicks preferences in MainActivityDemo. It then checks the
 * NavigationPanelServiceDemo that host.deliver() returns: its items map, the items' views and
 * windows, and what was written back to the stored string set. Items are read from service.items
 * by key and cast to PanelItem. The volume test relies on that map iterating in key order, which
 * the test expects to match the left-to-right x positions of items added together.
 */
package com.rallebex.customnavbar;

import android.accessibilityservice.AccessibilityService;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;

import com.rallebex.customnavbar.demo.MainActivityDemo;
import com.rallebex.customnavbar.demo.NavigationPanelServiceDemo;
import com.rallebex.customnavbar.demo.R;
import com.rallebex.customnavbar.demo.SystemNavigationAccessibilityServiceDemo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PanelTest {

	/**
	 * JUnit creates a new PanelTest for each test method, so each test has its own Host, and
	 * tearDown stops it.
	 */
	private final Host host = new Host();

	@After
	public void tearDown() {
		// Runs after every test, pass or fail, so the host is stopped even when an assertion
		// throws.
		host.stop();
	}

	@Test
	public void runningSwitchStartsAndStopsThePanel() throws Exception {
		// A saved item goes into the "items" preference as its JSON string before launch, so the
		// panel has something to restore once it is switched on.
		PanelItem saved = new PanelItem(7, "Dummy", null, null, 0, 0, null, 0);
		saved.setXPos(10);
		saved.setWidth(50);
		saved.setHeight(48);
		// commit writes synchronously, so the stored set is there before the activity launches.
		Host.prefs().edit().putStringSet("items", Collections.singleton(saved.toJson())).commit();
		MainActivityDemo activity = Host.launch(MainActivityDemo.class, null);

		// Toggling "running" starts the panel; the item restored at key 7 keeps its stored x of
		// 10, and its view is added as a window and shown.
		Host.click(activity, "running");
		NavigationPanelServiceDemo service = host.deliver();

		PanelItem item = (PanelItem) service.items.get(7);
		assertEquals(10, item.getXPos());
		assertTrue(Host.windows(service).contains(item.getView()));
		assertEquals(View.VISIBLE, item.getView().getVisibility());

		// The second toggle switches the panel off: no service comes back, "running" is stored as
		// false, and the one saved item is still in the stored set.
		Host.click(activity, "running");
		assertNull(host.deliver());
		assertFalse(Host.prefs().getBoolean("running", true));
		assertEquals(1, Host.prefs().getStringSet("items", null).size());
	}

	/** Music playing at volume 5. */
	private static AudioManager music(Context context) {
		// Marks music active and starts the stream at 5, so one raise reads 6.
		AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		shadowOf(audio).setIsMusicActive(true);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		return audio;
	}

	@Test
	@Config(shadows = RecordingAudioManager.class)
	public void navigationAndVolumeButtonsReachTheAccessibilityService() throws Exception {
		// Connected first, so the navigation buttons have a service to perform their global
		// actions.
		SystemNavigationAccessibilityServiceDemo accessibility = Host.connectAccessibility();
		AudioManager audio = music(accessibility);
		MainActivityDemo activity = host.running();

		// Adds three navigation and two volume buttons; the loop expects each x to equal the
		// summed widths of the items before it, and taps each one in key order.
		Host.click(activity, "add_controls");
		Host.click(activity, "add_volume_controls");
		NavigationPanelServiceDemo service = host.deliver();

		assertEquals(5, service.items.size());
		int x = 0;
		for (Object item : service.items.values()) {
			assertEquals(x, ((PanelItem) item).getXPos());
			x += ((PanelItem) item).getWidth();
			Host.tap(((PanelItem) item).getView());
		}
		// Global actions arrive in tap order: back, home, recents.
		assertEquals(Arrays.asList(AccessibilityService.GLOBAL_ACTION_BACK, AccessibilityService.GLOBAL_ACTION_HOME,
				AccessibilityService.GLOBAL_ACTION_RECENTS), shadowOf(accessibility).getGlobalActionsPerformed());
		// The shadow's adjustVolume only records, so the single ADJUST_LOWER did not touch the
		// stream; the raise did, taking it from 5 to 6.
		assertEquals(Arrays.asList(AudioManager.ADJUST_LOWER), ((RecordingAudioManager) Shadow.extract(audio)).adjusted);
		assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	/** Records the volume changes that go to the media sessions, which Robolectric does not run. */
	@Implements(AudioManager.class)
	public static class RecordingAudioManager extends ShadowAudioManager {
		/**
		 * Filled by adjustVolume below, one entry per call holding the direction as given; read
		 * back through Shadow.extract on the same AudioManager.
		 */
		final List<Integer> adjusted = new ArrayList<Integer>();

		@Implementation
		protected void adjustVolume(int direction, int flags) {
			// Only records: the stream volume is left unchanged.
			adjusted.add(direction);
		}
	}

	@Test
	public void spacerFillsTheFirstFreeRunAndOnlySpacersAreRemoved() throws Exception {
		// The saved item takes the right end of the bar: x = 3*48+5 = 149 and width 320-149 = 171,
		// so it ends at 320. That leaves a 5-wide gap after three 48-wide controls covering 0 to
		// 144.
		PanelItem saved = new PanelItem(9, "Dummy", null, null, 0, 0, null, 0);
		saved.setXPos(3 * 48 + 5);
		saved.setWidth(320 - 3 * 48 - 5);
		saved.setHeight(48);
		Host.prefs().edit().putStringSet("items", Collections.singleton(saved.toJson())).commit();
		MainActivityDemo activity = host.running();
		Host.click(activity, "add_controls");
		Host.click(activity, "add_dummy");
		NavigationPanelServiceDemo service = host.deliver();

		// The spacer fills exactly that gap: type 5, x 144, width 5. A drag with no offset leaves
		// it at 144.
		PanelItem spacer = (PanelItem) service.items.get(4);
		assertEquals(5, spacer.getType());
		assertEquals(3 * 48, spacer.getXPos());
		assertEquals(5, spacer.getWidth());
		Host.drag(spacer.getView(), 0, 0);
		assertEquals(3 * 48, spacer.getXPos());

		// Five items drop to three, both in the service and in the stored set: the saved "Dummy"
		// item and the spacer go, and the three controls stay.
		Host.click(activity, "remove_all_dummies");
		host.deliver();
		assertEquals(3, service.items.size());
		assertEquals(3, Host.prefs().getStringSet("items", null).size());
	}

	@Test
	public void removeAllEmptiesARunningPanelAndTheStoredOne() throws Exception {
		MainActivityDemo activity = host.running();
		Host.click(activity, "add_controls");
		NavigationPanelServiceDemo service = host.deliver();

		// remove_all asks for confirmation first; after the positive button, both the running
		// service's map and the stored set are expected to be empty.
		Host.click(activity, "remove_all");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idle();
		host.deliver();
		assertTrue(service.items.isEmpty());
		assertTrue(Host.prefs().getStringSet("items", null).isEmpty());

		// The second half works with the panel switched off: the REMOVE_ALL_ITEMS action sent
		// straight to the service still empties the stored set.
		Host.click(activity, "add_controls");
		host.deliver();
		Host.click(activity, "running");
		host.deliver();
		Host.app().startService(new Intent(Host.app(), NavigationPanelServiceDemo.class)
				.setAction("com.rallebex.navigationpanelservice.action.REMOVE_ALL_ITEMS"));
		host.deliver();
		assertTrue(Host.prefs().getStringSet("items", null).isEmpty());
		// With the panel off, remove_all from the screen deletes the "items" key itself rather
		// than leaving an empty set.
		Host.click(activity, "remove_all");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idle();
		assertFalse(Host.prefs().contains("items"));
	}

	@Test
	public void longPressDragsAnItemAlongTheBarOrOffItToDelete() throws Exception {
		MainActivityDemo activity = host.running();
		Host.click(activity, "add_controls");
		NavigationPanelServiceDemo service = host.deliver();
		PanelItem back = (PanelItem) service.items.get(1);

		// A long-press drag of 200 along the bar moves the item at key 1 to x 200 and keeps it
		// shown.
		Host.drag(back.getView(), 200, 0);
		assertEquals(200, back.getXPos());
		assertEquals(View.VISIBLE, back.getView().getVisibility());

		// Dragging 100 upward, off the bar, opens a delete confirmation instead of moving the
		// item.
		Host.drag(((PanelItem) service.items.get(2)).getView(), 0, -100);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idle();
		// Confirming removes key 2 and leaves two stored items, one of them the moved item with
		// "xPos":200 in its JSON.
		assertNull(service.items.get(2));
		assertEquals(2, Host.prefs().getStringSet("items", null).size());
		assertTrue(Host.prefs().getStringSet("items", null).toString().contains("\"xPos\":200"));
	}

	private static int dimAlpha(NavigationPanelService service) {
		// Reads the private dimView's color by reflection; the unsigned shift by 24 keeps the top
		// byte of the ARGB int, its alpha. For example, 0xBF000000 gives 191.
		return (Integer) ReflectionHelpers.getField(ReflectionHelpers.getField(service, "dimView"), "color") >>> 24;
	}

	@Test
	public void lookSettingsApplyAtOnceAndTheBarDimsForLowProfile() throws Exception {
		MainActivityDemo activity = host.running();
		Host.click(activity, "add_controls");
		NavigationPanelServiceDemo service = host.deliver();

		// Tapping a quarter of the way along the alpha_undim bar stores a value strictly between 0
		// and 100, and it applies at once: alpha = (int)((1 - undim/100) * 255), so undim 25 gives
		// 191.
		SeekBar bar = (SeekBar) Host.row(activity, "alpha_undim").findViewById(android.R.id.progress);
		Host.tap(bar, bar.getWidth() / 4, bar.getHeight() / 2);
		int undim = Host.prefs().getInt("alpha_undim", 0);
		assertTrue(undim > 0 && undim < 100);
		assertEquals((int) ((1 - undim / 100f) * 255), dimAlpha(service));

		// In the color dialog the test expects the first seek bar to set alpha and the second red,
		// so 255 and 200 give argb(255, 200, 0, 0) on the item at key 1.
		Host.click(activity, "item_background_color");
		Dialog dialog = ShadowDialog.getLatestDialog();
		List<SeekBar> channels = Host.views(dialog.getWindow().getDecorView(), SeekBar.class);
		channels.get(0).setProgress(255);
		channels.get(1).setProgress(200);
		((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idle();
		View back = ((PanelItem) service.items.get(1)).getView();
		assertEquals(Color.argb(255, 200, 0, 0), ((ColorDrawable) back.getBackground()).getColor());

		// Low profile on the private dummyLayout dims to (int)((1 - 0.7f) * 255) = 76. A tap
		// restores the undim alpha, and after 1.5 s of idle time the bar dims again.
		View window = (View) ReflectionHelpers.getField(service, "dummyLayout");
		window.dispatchSystemUiVisibilityChanged(View.SYSTEM_UI_FLAG_LOW_PROFILE);
		assertEquals((int) ((1 - 0.7f) * 255), dimAlpha(service));
		Host.tap(back);
		assertEquals((int) ((1 - undim / 100f) * 255), dimAlpha(service));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		assertEquals((int) ((1 - 0.7f) * 255), dimAlpha(service));
	}

	@Test
	public void itemsHideWhileLockedAndComeBackOnUnlock() throws Exception {
		MainActivityDemo activity = host.running();
		Host.click(activity, "add_controls");
		// With hide_when_screen_locked set, SCREEN_OFF makes the item INVISIBLE and USER_PRESENT
		// makes it VISIBLE again.
		Host.click(activity, "hide_when_screen_locked");
		NavigationPanelServiceDemo service = host.deliver();
		View home = ((PanelItem) service.items.get(2)).getView();

		Host.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		Host.idle();
		assertEquals(View.INVISIBLE, home.getVisibility());
		Host.app().sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		Host.idle();
		assertEquals(View.VISIBLE, home.getVisibility());
	}

	/** Turns the screen as the user does. */
	private static void rotate(String orientation) {
		// Sets the qualifiers before broadcasting CONFIGURATION_CHANGED, so whatever the broadcast
		// triggers sees the new orientation.
		RuntimeEnvironment.setQualifiers(orientation);
		Host.app().sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
		Host.idle();
	}

	@Test
	public void rotationShowsTheItemsOfTheNewOrientationAfterARestart() throws Exception {
		// Five items are added in landscape and three in portrait; "running" is then toggled off
		// and on so the panel restarts in portrait with all 8.
		RuntimeEnvironment.setQualifiers("+land");
		MainActivityDemo activity = host.running();
		Host.click(activity, "add_volume_controls");
		Host.click(activity, "add_controls");
		host.deliver();
		rotate("+port");
		Host.click(activity, "add_controls");
		host.deliver();
		Host.click(activity, "running");
		host.deliver();
		Host.click(activity, "running");
		NavigationPanelServiceDemo service = host.deliver();

		assertEquals(8, service.items.size());
		int y = 0;
		for (Object obj : service.items.values()) {
			PanelItem item = (PanelItem) obj;
			// Portrait items (orientation 0) are shown and landscape ones (orientation 1) hidden.
			// The hidden ones sit at x -48, stacked down from y 0 in steps of 48: 0, 48, 96, 144,
			// 192, so y ends at 5*48 = 240.
			assertEquals(item.getOrientation() == 0 ? View.VISIBLE : View.INVISIBLE, item.getView().getVisibility());
			if (item.getOrientation() == 1) {
				assertEquals(-48, item.getLayoutParams().x);
				assertEquals(y, item.getLayoutParams().y);
				y += 48;
			}
		}
		assertEquals(5 * 48, y);

		// Back in landscape the visibility flips.
		rotate("+land");
		for (Object obj : service.items.values()) {
			PanelItem item = (PanelItem) obj;
			assertEquals(item.getOrientation() == 1 ? View.VISIBLE : View.INVISIBLE, item.getView().getVisibility());
		}
	}

	@Test
	public void freeSpaceRefusesWhatDoesNotFitAndMergesWhatIsFreed() throws Exception {
		MainActivityDemo activity = host.running();
		Host.click(activity, "add_controls");
		Host.click(activity, "add_controls");
		Host.click(activity, "add_controls");
		NavigationPanelServiceDemo service = host.deliver();
		// The third add_controls does not fit: six 48-wide controls use 288, and three more would
		// reach 432, past 320. The map stays at 6 and the not-enough-space toast shows.
		assertEquals(6, service.items.size());
		assertEquals(Host.app().getString(R.string.text_not_enough_space), ShadowToast.getTextOfLatestToast());

		// Deletes keys 2 to 5 one by one, each by dragging it off the bar and confirming.
		for (int id = 2; id <= 5; ++id) {
			Host.drag(((PanelItem) service.items.get(id)).getView(), 0, -100);
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			Host.idle();
		}
		Host.click(activity, "add_dummy");
		host.deliver();
		// The freed runs merge into one: the spacer starts at x 48 and is 4*48 = 192 wide.
		PanelItem spacer = (PanelItem) service.items.lastEntry().getValue();
		assertEquals(48, spacer.getXPos());
		assertEquals(4 * 48, spacer.getWidth());
	}

	@Test
	public void demoVolumeButtonsDoNotRepeatWithLongPressSet() throws Exception {
		// With long_press_volume_controls set, a tap raises 5 to 6, and a held press without
		// movement does not raise it again.
		Host.prefs().edit().putBoolean("long_press_volume_controls", true).commit();
		AudioManager audio = music(Host.connectAccessibility());
		MainActivityDemo activity = host.running();
		Host.click(activity, "add_volume_controls");
		NavigationPanelServiceDemo service = host.deliver();
		View up = ((PanelItem) service.items.get(2)).getView();

		Host.tap(up);
		assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		Host.drag(up, 0, 0);
		assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}
}
