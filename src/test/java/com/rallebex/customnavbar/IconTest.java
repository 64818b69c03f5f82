/*
 * Robolectric tests of the panel item icon picker. setUp writes a 30×30 PNG and a text file into
 * an icons folder on external storage, launches the settings with the panel running, adds the
 * controls and opens the icon picker. One test chooses the PNG through the file chooser; it checks
 * that the panel item and the picker row show it and that the next chooser opens in that folder.
 * The other checks the toasts for a cancelled choice and for a non-image file, and that a long tap
 * removes the user icon again.
 */
package com.rallebex.customnavbar;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.widget.ListView;

import com.rallebex.customnavbar.demo.MainActivityDemo;
import com.rallebex.customnavbar.demo.NavigationPanelServiceDemo;
import com.rallebex.customnavbar.demo.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IconTest {

	private final Host host = new Host();
	private MainActivityDemo activity;
	private NavigationPanelServiceDemo service;
	private ListView picker;

	@Before
	public void setUp() throws Exception {
		File icons = new File(Environment.getExternalStorageDirectory(), "icons");
		icons.mkdirs();
		FileOutputStream out = new FileOutputStream(new File(icons, "red.png"));
		// Native graphics mode makes this a real PNG file whose width the tests can read back
		// after loading.
		Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		out = new FileOutputStream(new File(icons, "notes.txt"));
		out.write("no image".getBytes());
		out.close();

		activity = host.running();
		Host.click(activity, "add_controls");
		// Hands the service whatever the add_controls click started, so the panel items are in
		// place before the picker opens.
		service = host.deliver();
		picker = PickersTest.open(activity, "change_panel_item_icon");
	}

	@After
	public void tearDown() {
		host.stop();
	}

	/** The file chooser's list, once a picker row was tapped. */
	private static ListView chooser() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The chooser builds its list in code, so it is found as the first ListView under the
		// dialog's decor view.
		return Host.views(dialog.getWindow().getDecorView(), ListView.class).get(0);
	}

	private static void choose(ListView chooser, String name) {
		PickersTest.tap(chooser, name);
	}

	@Test
	public void chosenImageBecomesTheItemsIconAndTheNextChoiceStartsInItsFolder() throws Exception {
		assertEquals(Arrays.asList("Back", "Home", "Recents"), PickersTest.labels(picker));

		PickersTest.tap(picker, "Home");
		choose(chooser(), "icons/");
		choose(chooser(), "red.png");
		host.deliver();

		// Item 2 of the panel is the one the Home row of the picker controls in these checks.
		assertEquals(30, ((PanelItem) service.items.get(2)).getIconUser().getWidth());
		assertEquals(30, ((BitmapDrawable) ((PickerItem) picker.getAdapter().getItem(1)).icon).getBitmap().getWidth());
		PickersTest.tap(picker, "Back");
		// The chooser reopens in the folder of the last chosen file, with .. first and then the
		// files by name.
		assertEquals(Arrays.asList("..", "notes.txt", "red.png"), PickersTest.labels(chooser()));
	}

	@Test
	public void nothingOrNoImageChosenGivesAToastAndALongTapRestoresTheIcon() throws Exception {
		PickersTest.tap(picker, "Home");
		ShadowDialog.getLatestDialog().cancel();
		Host.idle();
		assertEquals(Host.app().getString(R.string.info_no_file_selected), ShadowToast.getTextOfLatestToast());

		PickersTest.tap(picker, "Home");
		choose(chooser(), "icons/");
		choose(chooser(), "notes.txt");
		host.deliver();
		assertEquals(Host.app().getString(R.string.text_could_not_load_icon), ShadowToast.getTextOfLatestToast());

		PickersTest.tap(picker, "Home");
		choose(chooser(), "red.png");
		host.deliver();
		// Long click on row 1, Home, called straight through the picker's listener.
		picker.getOnItemLongClickListener().onItemLongClick(picker, null, 1, 0);
		host.deliver();
		assertNull(((PanelItem) service.items.get(2)).getIconUser());
		PickerItem home = (PickerItem) picker.getAdapter().getItem(1);
		// With the user icon gone, the row shows its fallback icon object again.
		assertSame(home.fallbackIcon, home.icon);
	}
}
