/*
 * Hosts the settings screen and turns the user's choices into commands for the panel service.
 * onCreate starts a StartupCheck with this activity as listener. The setupUi callback then loads
 * the shared preferences, shows SettingsFragment and asks for the accessibility service if it is
 * off. It either offers to import settings from another package or restarts the service. Picker
 * results arrive through onIntentSelected and onActivityResult, which dispatch on request codes 0
 * to 5. Codes 0, 1, 2 and 5 are the ones SettingsFragment gives its pickers. Each flow ends as a
 * NEW_ITEM or ACTION_UPDATE_ICON intent sent to serviceClass. startDir, panelItemId and
 * saveDialogPending carry state from the panel-item pick, through the file chooser, to
 * onFileChosen.
 */
package com.rallebex.customnavbar;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.AlertDialog;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Pair;
import android.view.accessibility.AccessibilityManager;
import android.widget.Toast;

import com.rallebex.customnavbar.demo.R;
import com.rallebex.utilities.DebugLog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class MainActivity extends android.support.v4.app.FragmentActivity implements OnIntentSelectedListener, com.rallebex.utilities.StartupCheckListener, com.rallebex.utilities.FileChosenListener {

	private static final String logTag = MainActivity.class.getName();

	/**
	 * Service class that receives the START, NEW_ITEM and ACTION_UPDATE_ICON intents. The
	 * no-argument constructor uses NavigationPanelService; the other constructor lets a subclass
	 * pass its own class.
	 */
	protected final Class serviceClass;

	/**
	 * prefs and prefsEditor stay null until initPreferences runs, which is why onStop checks
	 * prefsEditor before using it.
	 */
	protected SharedPreferences prefs;
	protected SharedPreferences.Editor prefsEditor;

	protected SettingsFragment settingsFragment;

	private PackageManager packageManager;
	private AppWidgetManager widgetManager;
	/**
	 * Host with id 0. Widget ids are allocated from it in onIntentSelected and released again in
	 * removeWidgetId.
	 */
	private AppWidgetHost widgetHost;

	/**
	 * Last chosen file path, or else the stored or default folder. It seeds the file chooser and
	 * is written back to preferences in onStop.
	 */
	private String startDir;

	/**
	 * Set to 1 when a panel item was picked for a new icon (request 5). onFileChosen sends an icon
	 * update only while it is 1.
	 */
	private int saveDialogPending;
	/**
	 * Id of the panel item whose icon is being changed. It is kept between the pick and the file
	 * chooser's callback.
	 */
	private int panelItemId;

	public MainActivity() {
		this(NavigationPanelService.class);
	}

	public MainActivity(Class serviceClass) {
		this.serviceClass = serviceClass;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		DebugLog.init(this);
		// The prefs file name passed here is the same one that initPreferences and
		// SettingsFragment open.
		new com.rallebex.utilities.StartupCheck(this, this, "customnavbar_prefs").start();

	}

	@Override
	protected void onPause() {
		super.onPause();
		// The service may have no live instance, so the state save is skipped when getInstance
		// returns null.
		NavigationPanelService panelService = NavigationPanelService.getInstance();
		if (panelService != null)
			panelService.savePanelState();

		CustomNavBarApplication.activityPaused();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Before initPreferences runs, prefsEditor is null and nothing is saved. commit writes
		// synchronously, so startDir is stored before the activity goes to the background.
		if (prefsEditor != null) {
			prefsEditor.putString("startDir", startDir);
			prefsEditor.commit();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		CustomNavBarApplication.activityResumed();
	}

	protected final boolean isAccessibilityServiceEnabled() {
		// Each enabled service's id is compared with the resource string. FEEDBACK_ALL_MASK lists
		// services of every feedback type, so no enabled service is filtered out.
		String accessibilityServiceIdString = getString(R.string.systemnavigationaccessibilityservice_id);
		boolean found = false;

		for (AccessibilityServiceInfo info : ((AccessibilityManager) getSystemService(Context.ACCESSIBILITY_SERVICE))
				.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK)) {
			if (accessibilityServiceIdString.equals(info.getId())) {
				found = true;
				break;
			}
		}
		return found;
	}

	protected final void initPreferences() {
		prefs = getSharedPreferences("customnavbar_prefs", MODE_PRIVATE);
		// readAgain is false, so the defaults from main_menu are applied only the first time and
		// never overwrite values that are already saved.
		PreferenceManager.setDefaultValues(this, "customnavbar_prefs", MODE_PRIVATE, R.xml.main_menu, false);
		prefsEditor = prefs.edit();
		// Must follow the prefs assignment above, because loadStartDir reads from prefs.
		loadStartDir();

		packageManager = getPackageManager();
		widgetManager = AppWidgetManager.getInstance(this);
		widgetHost = new AppWidgetHost(this, 0);
	}

	@Override
	public void setupUi() {
		// initialize preferences
		initPreferences();

		// enter SettingsFragment
		settingsFragment = new SettingsFragment();
		// Replacing android.R.id.content makes the fragment fill the whole screen.
		getFragmentManager().beginTransaction().replace(android.R.id.content, settingsFragment).commit();

		// show Dialog asking user to enable the Accessibility Service if it's not running:
		if (!isAccessibilityServiceEnabled()) {
	        DebugLog.info(logTag, "Accessibility Service not enabled. Showing Dialog asking user to enable it.");

	        AlertDialog.Builder adb = new AlertDialog.Builder(this);
	        adb.setTitle(R.string.title_accessibility_service_is_not_running);

	        adb.setIconAttribute(android.R.attr.alertDialogIcon);
	        // The message is built from separate strings; for example, the OK button's own label
	        // is inserted so the text names the button the user must press.
	        adb.setMessage(getString(R.string.text_accessibility_service_needs_to_be_activated_in_order_to_use_navigation_buttons) + " " +
							getString(R.string.text_please_click_on) + " " + getString(android.R.string.ok) + ", " +
							getString(R.string.text_select) + " " + getString(R.string.accessibilityServiceLabel) + " " + getString(R.string.text_and_enable_it) + ".");
			adb.setPositiveButton(android.R.string.ok, new AccessibilityClickListener(this));
			// Cancel has no listener, so it only closes the dialog.
			adb.setNegativeButton(android.R.string.cancel, null);

	        adb.show();

	    }

		boolean running = prefs.getBoolean("running", false);
		// first_run defaults to true, so a fresh install counts as a first run.
		boolean firstRun = prefs.getBoolean("first_run", true);
		// The transfer dialog answers later. Yes, no and cancel each have a listener that starts
		// the service when running is true, so this branch does not start it itself.
		if (isDemoInstalled() && firstRun) {
			AlertDialog.Builder adb = new AlertDialog.Builder(this);
	        adb.setTitle(R.string.title_transfer_configuration_from_demo_version);
			adb.setMessage(R.string.message_transfer_configuration_from_demo_version);
			adb.setPositiveButton(android.R.string.yes, new TransferConfigClickListener(this));
			adb.setNegativeButton(android.R.string.no, new RestartServiceClickListener(this));
			adb.setOnCancelListener(new RestartServiceCancelListener(this));
			adb.show();
		} else {
			if (running) {
				// start service, onSharedPreferenceChanged won't get called, because "running" value didn't change
				Intent intent = new Intent(this, serviceClass);
				intent.setAction("com.rallebex.navigationpanelservice.action.START");
				startService(intent);
			}
		}

		// Cleared right after the dialog is shown, not after it is answered. The import offer
		// therefore appears at most once, even if the user leaves without answering.
		prefsEditor.putBoolean("first_run", false);
		prefsEditor.commit();
	}

	private boolean isDemoInstalled() {
		// getPackageInfo throws NameNotFoundException when the package is absent, which yields
		// false. A package that is present counts only if its signature matches this app's.
		try {
			packageManager.getPackageInfo(
					getString(R.string.package_demo_version), PackageManager.GET_ACTIVITIES);
			return PackageManager.SIGNATURE_MATCH == packageManager.checkSignatures(getPackageName(), getString(R.string.package_demo_version));
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	protected final void importDemoPreferences() {
		Uri prefsUri = Uri.parse("content://" + getString(R.string.package_demo_version) + ".sharedpreferences.provider");

		ArrayList<Pair<String, String>> prefsList = new ArrayList<Pair<String, String>>();
		prefsList.add(new Pair<String, String>("int", "next_item_id"));
		prefsList.add(new Pair<String, String>("int", "panel_index_0"));
		prefsList.add(new Pair<String, String>("int", "panel_index_1"));
		prefsList.add(new Pair<String, String>("boolean", "start_on_boot"));
		prefsList.add(new Pair<String, String>("stringset", "items"));
		prefsList.add(new Pair<String, String>("int", "alpha_dim"));
		prefsList.add(new Pair<String, String>("int", "alpha_undim"));
		prefsList.add(new Pair<String, String>("boolean", "long_press_volume_controls"));
		prefsList.add(new Pair<String, String>("boolean", "hide_when_screen_locked"));
		prefsList.add(new Pair<String, String>("int", "item_background_color"));
		prefsList.add(new Pair<String, String>("string", "startDir"));

		for (Pair<String, String> prefPair : prefsList) {
			String type = prefPair.first;
			String key = prefPair.second;
			// Each key has its own try, so a failing query or read is logged and the loop goes on
			// to the next key. Values already put are not lost, because commit runs after the
			// loop.
			try {
				Uri uri = Uri.withAppendedPath(prefsUri, type + "/" + key);
				Cursor c = getContentResolver().query(uri, null, null, null, null);
				if (c.moveToFirst()) {
					// Booleans arrive as integers. Only 1 maps to true; 0 or any other value
					// stores false.
					if ("boolean".equals(type))
						prefsEditor.putBoolean(key, 1 == c.getInt(0));
					else if ("int".equals(type))
						prefsEditor.putInt(key, c.getInt(0));
					else if ("long".equals(type))
						prefsEditor.putLong(key, c.getLong(0));
					else if ("float".equals(type))
						prefsEditor.putFloat(key, c.getFloat(0));
					else if ("string".equals(type))
						prefsEditor.putString(key, c.getString(0));
					else if ("stringset".equals(type)) {
						Set<String> stringSet = new HashSet<String>();
						// A string set spans several rows. Every row's column 0 is added, starting
						// from the row moveToFirst already selected.
						do {
							stringSet.add(c.getString(0));
						} while (c.moveToNext());
						prefsEditor.putStringSet(key, stringSet);
					} else
						throw new IllegalArgumentException("unknown type: " + type + " for key: " + key);
				}
				c.close();
			} catch (Exception e) {
				DebugLog.error(logTag, e);
			}
		}
		// A single commit covers all keys. If SettingsFragment is registered as a listener, each
		// changed key then reaches its onSharedPreferenceChanged, which updates the matching
		// widget.
		prefsEditor.commit();
	}

	@Override
	public final void closeActivity() {
		finish();
	}

	/**
	 * Receives the results of the picker dialogs. Only a confirmed widget pick (request 2) needs
	 * extra work: an id is allocated and bound first. Every other result goes to onActivityResult
	 * unchanged.
	 */
	@Override
	public final void onIntentSelected(int requestCode, int resultCode, Intent data) {
		// we need to handle appWidget separately...
		if (requestCode == 2 && resultCode == RESULT_OK) {
			// get appWidgetId from Widgethost
			int appWidgetId = widgetHost.allocateAppWidgetId();
			// check if binding is allowed without asking the user
			if (!widgetManager.bindAppWidgetIdIfAllowed(appWidgetId, data.getComponent())) {
				// if not, start activity ACTION_APPWIDGET_BIND for widgetHost => Make Binding call
				Intent bindIntent = new Intent(AppWidgetManager.ACTION_APPWIDGET_BIND);
				bindIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
				bindIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER, data.getComponent());
			    // The bind screen reports back with request 2 as well, so onActivityResult
			    // continues the widget flow on either path.
			    startActivityForResult(bindIntent, 2);
			} else {
				// else proceed, store appWidgetId at data
				data.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
				//go straight to onActivityResult
				onActivityResult(requestCode, resultCode, data);
			}
		} else {
	    	onActivityResult(requestCode, resultCode, data);
		}
    }

	@Override
	public final void onIntentLongSelected(int requestCode, int resultCode, Intent data) {
		// On a long press of a panel item (request 5), ACTION_UPDATE_ICON is sent with only the
		// item id. onFileChosen sends the same action but also adds an image path. Afterwards the
		// picker row is refreshed with the icon the picker reports for that item.
		if (requestCode == 5) {
			// get id of the selected panel item
			panelItemId = data.getExtras().getInt("com.rallebex.navigationpanelservice.extra.ID");

			Bundle bdl = new Bundle();
			bdl.putInt("com.rallebex.navigationpanelservice.extra.ID", panelItemId);

			Intent i = new Intent(this, serviceClass);
			i.setAction("com.rallebex.navigationpanelservice.action.ACTION_UPDATE_ICON");
			i.putExtras(bdl);
			startService(i);

			if (settingsFragment != null) {
				IntentPickerDialog fragm = settingsFragment.getPanelItemPickerFragment();
				if (fragm != null)
					fragm.setItemIcon(panelItemId, fragm.getItemIcon(panelItemId));
			}
		}
	}

	/**
	 * Dispatches on the request code: 0 app picked, 1 shortcut creator picked, 3 shortcut created,
	 * 2 widget bound, 4 widget configured, 5 panel item picked for a new icon. Results other than
	 * RESULT_OK are ignored, except for 2 and 4, which release the widget id.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 0) {
			if (resultCode == RESULT_OK) {
				// The copy is flagged NEW_TASK|CLEAR_TASK so that launching the item starts a
				// fresh task. The picker's intent itself is left unchanged.
				Intent startIntent = new Intent(data);
				startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

				String label = null;
				Bitmap icon = null;
				try {
					// If the lookup fails, label stays null and the item is still added.
					label = (String) packageManager.getActivityInfo(startIntent.getComponent(), 0).loadLabel(packageManager);
				} catch (PackageManager.NameNotFoundException e) {
					DebugLog.error(logTag, "NameNotFoundException: " + startIntent.getComponent());
					DebugLog.error(logTag, e);
				}
				try {
					// The icon may be any drawable, such as an adaptive or vector icon, so it is drawn
					// into a bitmap.
					Drawable drawable = packageManager.getActivityIcon(startIntent.getComponent());
					icon = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
					drawable.setBounds(0, 0, icon.getWidth(), icon.getHeight());
					drawable.draw(new Canvas(icon));
				} catch (PackageManager.NameNotFoundException e) {
					DebugLog.error(logTag, "NameNotFoundException: " + startIntent.getComponent());
					DebugLog.error(logTag, e);
				}

				Bundle bdl = new Bundle();
				bdl.putParcelable("com.rallebex.navigationpanelservice.extra.INTENT", startIntent);
				bdl.putString("com.rallebex.navigationpanelservice.extra.NAME", label);
				// If the lookup failed, icon stays null and the item has no icon.
				bdl.putParcelable("com.rallebex.navigationpanelservice.extra.ICON", icon);

				startNewItem(bdl);
			}
		} else if (requestCode == 1) {
			// Request 1 only selects the activity that creates shortcuts. That activity is
			// launched here, and the shortcut itself comes back as request 3.
			if (resultCode == RESULT_OK) {
				// start the selected activity
				startActivityForResult(data, 3);
			}
		} else if (requestCode == 3) {
			if (resultCode == RESULT_OK) {
				// The shortcut arrives as Intent EXTRA_SHORTCUT_* extras. A bitmap icon is
				// preferred over an icon resource; with neither, the item gets no icon.
				Bundle bdl = data.getExtras();

				// get the parameters of the shortcut
				Intent startIntent = bdl.getParcelable(Intent.EXTRA_SHORTCUT_INTENT);
				String name = bdl.getString(Intent.EXTRA_SHORTCUT_NAME);
				Bitmap shortcutIconBitmap = bdl.getParcelable(Intent.EXTRA_SHORTCUT_ICON);
				Intent.ShortcutIconResource shortcutIconResource = bdl.getParcelable(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
		        startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

		        Bundle bdl2 = new Bundle();
		        bdl2.putParcelable("com.rallebex.navigationpanelservice.extra.INTENT", startIntent);
		        bdl2.putString("com.rallebex.navigationpanelservice.extra.NAME", name);
		        if (shortcutIconBitmap != null)
		        	bdl2.putParcelable("com.rallebex.navigationpanelservice.extra.ICON", shortcutIconBitmap);
		        else if (shortcutIconResource != null)
		        	bdl2.putParcelable("com.rallebex.navigationpanelservice.extra.SHORTCUT_ICON_RES", shortcutIconResource);

		        startNewItem(bdl2);
			}
		} else if (requestCode == 2) {
	    	if (resultCode == RESULT_OK) {
			    // the selected widget was prepared, so go ahead and start new widget
		        int appWidgetId = data.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		        AppWidgetProviderInfo appWidgetInfo = widgetManager.getAppWidgetInfo(appWidgetId);
		        // A provider without a configure activity is added at once. Otherwise its
		        // configuration screen must finish first, and it returns as request 4 with the
		        // same widget id.
		        if (appWidgetInfo.configure == null) {
					addWidgetItem(data);
		        } else {
			        // start the configuration activity
			        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
			        intent.setComponent(appWidgetInfo.configure);
			        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			        startActivityForResult(intent, 4);
		        }
	    	} else {
	    		// canceled => release the allocated appWidgetId
	    		removeWidgetId(data);
	    	}
	    }	else if (requestCode == 4) {
	    	// grab the selected appWidgetId by invoking getExtra of data
	    	if (resultCode == RESULT_OK) {
				addWidgetItem(data);
	    	} else {
	    		// canceled => release the allocated appWidgetId
	    		removeWidgetId(data);
	    	}
	    } else if (requestCode == 5) {
	    	// Opens a file chooser with savedialog false, starting at startDir. The chosen image
	    	// reaches onFileChosen, which uses the panelItemId and saveDialogPending set here.
	    	if (resultCode == RESULT_OK) {
				// get id of the selected panel item, then let the user choose an image file
				panelItemId = data.getExtras().getInt("com.rallebex.navigationpanelservice.extra.ID");
				saveDialogPending = 1;

				Bundle bundle = new Bundle();
				bundle.putBoolean("savedialog", false);
				bundle.putString("path", startDir);

				com.rallebex.utilities.FileChooserDialog f = new com.rallebex.utilities.FileChooserDialog();
				f.setArguments(bundle);
				f.show(getSupportFragmentManager(), null);
	    	}
	    }
	}

	/**
	 * Passes only the widget id to the service. The id is INVALID_APPWIDGET_ID if the extra is
	 * missing.
	 */
	private void addWidgetItem(Intent data) {
        int appWidgetId = data.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

        Bundle bdl = new Bundle();
        bdl.putInt("com.rallebex.navigationpanelservice.extra.WIDGET_ID", appWidgetId);

        startNewItem(bdl);
	}

	/**
	 * data may be null on a cancelled result. An id is deleted from widgetHost only when data
	 * carries a valid one.
	 */
	private void removeWidgetId(Intent data) {
		if (data != null) {
			int appWidgetId = data.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID)
				widgetHost.deleteAppWidgetId(appWidgetId);
		}
	}

	/**
	 * Sends NEW_ITEM to serviceClass with the given extras, which hold an intent, name and icon,
	 * or a widget id.
	 */
	private void startNewItem(Bundle bdl) {
		Intent i = new Intent(this, serviceClass);
		i.setAction("com.rallebex.navigationpanelservice.action.NEW_ITEM");
		i.putExtras(bdl);
		startService(i);
	}

	/**
	 * Called with the chosen file, or with null. Any non-null choice becomes the new startDir. The
	 * icon is changed only when a panel item pick has set saveDialogPending to 1. The method
	 * returns true in both branches.
	 */
	@Override
	public final boolean onFileChosen(File file) {
		String path = null;
		if (file != null)
			path =  file.getAbsolutePath();
		if (path != null) {
			startDir = path;
			if (saveDialogPending == 1) {
				Bundle bdl = new Bundle();
				bdl.putInt("com.rallebex.navigationpanelservice.extra.ID", panelItemId);
				bdl.putString("com.rallebex.navigationpanelservice.extra.EXTRA_BITMAP", path);

				Intent i = new Intent(this, serviceClass);
				i.setAction("com.rallebex.navigationpanelservice.action.ACTION_UPDATE_ICON");
				i.putExtras(bdl);
				startService(i);

				if (settingsFragment != null) {
					IntentPickerDialog fragm = settingsFragment.getPanelItemPickerFragment();
					if (fragm != null) {
						// The service gets the path in any case. Decoding here only updates the
						// picker's preview, and that step is skipped when the file is not a
						// decodable image.
						Bitmap bmp = BitmapFactory.decodeFile(path);
						if (bmp != null) {
							BitmapDrawable drw = new BitmapDrawable(getResources(), bmp);
							fragm.setItemIcon(panelItemId, drw);
						}
					}
				}


			}
		} else {
			Toast.makeText(this, R.string.info_no_file_selected, Toast.LENGTH_SHORT).show();
		}
		return true;
	}

	/**
	 * Reads the saved start folder, defaulting to the external storage root, and makes it
	 * canonical; on IOException the non-canonical path is kept. It needs prefs to be set. It is
	 * called again after an import so that onStop does not overwrite the imported startDir.
	 */
	protected final void loadStartDir() {
		startDir = prefs.getString("startDir", Environment.getExternalStorageDirectory().getPath());
		try {
			startDir = new File(startDir).getCanonicalPath();
		} catch (IOException e) {}
	}

}
