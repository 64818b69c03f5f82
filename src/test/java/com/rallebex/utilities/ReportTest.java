/*
 * Checks the about dialog and the bug report. A warning is logged through DebugLog and
 * "send_report" is clicked. The test then waits through Host.settle for the resulting send intent
 * and reads the attached log back through the content resolver. With a mail app present, the log
 * goes out as a file provider content URI; without one, confirming a dialog sends a copy at
 * DebugLog.externalLogPath. The last test fills the log until it rotates and checks the order of
 * its lines.
 */
package com.rallebex.utilities;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;

import com.rallebex.customnavbar.Host;
import com.rallebex.customnavbar.demo.InternalFileProviderDemo;
import com.rallebex.customnavbar.demo.MainActivityDemo;
import com.rallebex.customnavbar.demo.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReportTest {

	private MainActivityDemo activity;

	@Before
	public void setUp() throws Exception {
		// DebugLog keeps the files folder of the first app it saw; each test has its own app
		ReflectionHelpers.setStaticField(DebugLog.class, "initialized", false);
		activity = Host.launch(MainActivityDemo.class, null);
	}

	private static String read(Uri uri) throws Exception {
		InputStream in = Host.app().getContentResolver().openInputStream(uri);
		// "\\A" matches only the start of input, so next returns the whole stream; an empty stream
		// throws NoSuchElementException.
		String text = new Scanner(in).useDelimiter("\\A").next();
		in.close();
		return text;
	}

	private static Intent sent() throws Exception {
		// peek leaves the recorded intent in place, so the get below returns the same one the
		// condition saw.
		Host.settle(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(Host.app()).peekNextStartedActivity() != null;
			}
		});
		return shadowOf(Host.app()).getNextStartedActivity();
	}

	@Test
	public void aboutShowsTheNameAndVersion() {
		Host.click(activity, "about");
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof InfoDialog);
		assertEquals(Host.app().getString(R.string.app_name), shadowOf(dialog).getTitle());
		assertTrue(shadowOf(dialog).getMessage().toString().endsWith("1.0"));
	}

	@Test
	public void reportGoesToTheMailAppThroughTheFileProvider() throws Exception {
		// Registering this compose activity gives the package manager a mail app to resolve.
		shadowOf(Host.app().getPackageManager()).addActivityIfNotPresent(
				new ComponentName("com.google.android.gm", "com.google.android.gm.ComposeActivityGmail"));
		Robolectric.setupContentProvider(InternalFileProviderDemo.class, "com.rallebex.customnavbar.demo.internalfile.provider");
		DebugLog.warn("ReportTest", "the bar went away");

		Host.click(activity, "send_report");
		Intent mail = sent();

		assertEquals(Intent.ACTION_SEND, mail.getAction());
		Uri report = mail.getParcelableExtra(Intent.EXTRA_STREAM);
		// A content scheme shows the log was shared through the provider set up above rather than
		// as a file path.
		assertEquals("content", report.getScheme());
		assertTrue(read(report).contains("WARNING ReportTest: the bar went away"));
	}

	@Test
	public void withoutTheMailAppTheReportIsCopiedToExternalStorageOnOk() throws Exception {
		DebugLog.warn("ReportTest", "the bar went away");

		Host.click(activity, "send_report");
		// ProgressDialog extends AlertDialog, so the last check keeps a showing progress dialog
		// from being taken for the confirmation.
		Host.settle(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
						&& !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog);
			}
		});
		final AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Intent mail = sent();
		Host.settle(new Callable<Boolean>() {
			public Boolean call() {
				return !confirm.isShowing();
			}
		});

		Uri copy = mail.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals(DebugLog.externalLogPath, copy.getPath());
		assertTrue(read(copy).contains("WARNING ReportTest: the bar went away"));
	}

	@Test
	public void aRotatedLogIsReportedOldestFirst() throws Exception {
		// The zero padding gives each line a fixed-width number, which the check below matches
		// with a trailing space.
		for (int i = 0; i < 4000; ++i)
			DebugLog.info("ReportTest", String.format("line %04d of a log long enough to be rotated once", i));
		DebugLog.queue.add(new LogRecord(Level.OFF, ""));
		DebugLog.flushToFile();

		// A ".1" file beside the log shows that a rotation happened.
		assertTrue(new File(DebugLog.logPath + ".1").exists());
		int next = 0;
		// Every ReportTest line in the current file must carry the next number in turn, and all
		// 4000 must be there, so the file holds the whole run in the order it was logged.
		for (String line : Files.readAllLines(new File(DebugLog.logPath).toPath()))
			if (line.contains("ReportTest: line "))
				assertTrue(line, line.contains(String.format("line %04d ", next++)));
		assertEquals(4000, next);
	}
}
