/*
 * Shows the preference screen from main_menu, stored in the same customnavbar_prefs file that
 * MainActivity uses, and connects its buttons to listener objects. Four IntentPickerDialog
 * instances each get a title, a request code and a base intent. Their codes 0, 1, 2 and 5 are the
 * ones MainActivity dispatches on when a pick returns. While registered, the fragment listens to
 * preference changes. The running switch starts or stops serviceClass and enables the item-adding
 * controls. Changes to other keys, such as those MainActivity's import writes, are pushed back
 * into their widgets.
 */
package com.rallebex.customnavbar;

import android.app.FragmentManager;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;

import com.rallebex.customnavbar.demo.R;
import com.rallebex.utilities.ColorDialogPreference;
import com.rallebex.utilities.SeekBarPreference;

public class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

	private static final String logTag = SettingsFragment.class.getName();

	/**
	 * The pickers are created once in the constructor and receive their arguments later, in
	 * onCreate.
	 */
	final IntentPickerDialog appPickerFragment;
	final IntentPickerDialog shortcutPickerFragment;
	final IntentPickerDialog widgetPickerFragment;

	/**
	 * Exposed through getPanelItemPickerFragment so that MainActivity can refresh an item's icon
	 * after a change.
	 */
	private final IntentPickerDialog panelItemPickerFragment;

	private SharedPreferences prefs;
	private PreferenceManager preferenceManager;

	protected Context context;

	protected SharedPreferences.Editor editor;

	/**
	 * Mirrors the running preference. The item-adding controls are enabled only while it is true.
	 */
	protected boolean running;

	protected Class serviceClass;

	/**
	 * Stores NavigationPanelService as the nps_class argument, which onCreate reads back into
	 * serviceClass.
	 */
	public SettingsFragment() {
		Bundle bdl = new Bundle();
		bdl.putSerializable("nps_class", NavigationPanelService.class);
		setArguments(bdl);

		appPickerFragment		= new IntentPickerDialog();
		shortcutPickerFragment	= new IntentPickerDialog();
		widgetPickerFragment	= new IntentPickerDialog();

		panelItemPickerFragment = new IntentPickerDialog();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		serviceClass = (Class) getArguments().getSerializable("nps_class");

		context = getActivity();

		preferenceManager = getPreferenceManager();
		// The name and mode must be set before addPreferencesFromResource. Otherwise the screen
		// would not read and write customnavbar_prefs, the file that MainActivity and the dialog
		// listeners read.
		preferenceManager.setSharedPreferencesName("customnavbar_prefs");
		preferenceManager.setSharedPreferencesMode(Context.MODE_PRIVATE);
        prefs = preferenceManager.getSharedPreferences();
		editor = prefs.edit();

		// add preferences
		addPreferencesFromResource(R.xml.main_menu);
		// Registered after the preferences are added, because the callback looks them up with
		// findPreference. onDestroy unregisters it.
		prefs.registerOnSharedPreferenceChangeListener(this);

		FragmentManager fm = getFragmentManager();

		AppWidgetHost widgetHost = new AppWidgetHost(getActivity(), 0);

		running = prefs.getBoolean("running", false);
		// The whole add-item category stays disabled until the service is marked as running.
		findPreference("category_add_item").setEnabled(running);

		// open application picker when clicking "Add Application"
		Intent appIntent = new Intent(Intent.ACTION_MAIN);
		appIntent.addCategory(Intent.CATEGORY_LAUNCHER);

		Bundle bdl = new Bundle();
		bdl.putString("title", getActivity().getString(R.string.title_choose_application));
		bdl.putInt("requestCode", 0);
		bdl.putParcelable("baseIntent", appIntent);

		// onIntentSelected is implemented in MainActivity
		appPickerFragment.setArguments(bdl);

		// also handle "Add Shortcut" + "Add Widget"
		Intent shortcutIntent = new Intent(Intent.ACTION_CREATE_SHORTCUT);

		bdl = new Bundle();
		bdl.putString("title", getActivity().getString(R.string.title_choose_shortcut));
		bdl.putInt("requestCode", 1);
		bdl.putParcelable("baseIntent", shortcutIntent);
		shortcutPickerFragment.setArguments(bdl);

		Intent widgetIntent = new Intent(AppWidgetManager.ACTION_APPWIDGET_PICK);

		bdl = new Bundle();
		bdl.putString("title", getActivity().getString(R.string.title_choose_widget));
		bdl.putInt("requestCode", 2);
		bdl.putParcelable("baseIntent", widgetIntent);
		widgetPickerFragment.setArguments(bdl);


		// panel item picker used for changing item icons
		Intent panelItemIntent = new Intent("com.rallebex.navigationpanelservice.action.PANEL_ITEM_PICK");
		// add array of types to filter panel items
		panelItemIntent.putExtra("typearray", new int[]{4, 1, 2});

		bdl = new Bundle();
		bdl.putString("title", getActivity().getString(R.string.title_choose_panel_item));
		// Request code 5 reaches MainActivity two ways: through onActivityResult for a normal pick
		// and through onIntentLongSelected for a long press.
		bdl.putInt("requestCode", 5);
		bdl.putParcelable("baseIntent", panelItemIntent);
		panelItemPickerFragment.setArguments(bdl);


		// open dialogs when clicking preference buttons
		findPreference("add_app").setOnPreferenceClickListener(new OpenAppPickerListener(this, fm));
		findPreference("add_shortcut").setOnPreferenceClickListener(new OpenShortcutPickerListener(this, fm));
		findPreference("add_widget").setOnPreferenceClickListener(new OpenWidgetPickerListener(this, fm));

		findPreference("add_controls").setOnPreferenceClickListener(new AddNavigationButtonsListener(this));
		findPreference("add_volume_controls").setOnPreferenceClickListener(new AddVolumeButtonsListener(this));

		// Optional entries are connected only when the loaded XML contains them.
		if (findPreference("add_dummy") != null)
			findPreference("add_dummy").setOnPreferenceClickListener(new AddDummyItemListener(this));


		findPreference("remove_all").setOnPreferenceClickListener(new DeleteAllItemsListener(this));

		if (findPreference("remove_all_dummies") != null)
			findPreference("remove_all_dummies").setOnPreferenceClickListener(new RemoveDummyItemsListener(this));


		if (findPreference("change_panel_item_icon") != null)
			findPreference("change_panel_item_icon").setOnPreferenceClickListener(new OpenPanelItemPickerListener(this, fm));

		findPreference("about").setOnPreferenceClickListener(new ShowInfoDialogListener(this));
		findPreference("send_report").setOnPreferenceClickListener(new SendReportListener(this));
	}

	@Override
    public void onDestroy() {
		super.onDestroy();
		if (prefs != null)
			prefs.unregisterOnSharedPreferenceChangeListener(this);
	}

	//SharedPreferences.OnSharedPreferenceChangeListener:
	@Override
	public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
		// A change to running starts or stops the service and updates which controls are enabled.
		// setChecked keeps the switch in step when the value was changed from outside it. Other
		// listed keys refresh their widget from the stored value, falling back to defaults such as
		// alpha_dim 70, alpha_undim 100 and start_on_boot true. Keys not listed are ignored.
		if (key.equals("running")) {
			running = preferences.getBoolean("running", false);
			if (running) {
				Intent intent = new Intent(context, serviceClass);
				intent.setAction("com.rallebex.navigationpanelservice.action.START");
				context.startService(intent);
			} else {
				context.stopService(new Intent(context, serviceClass));
			}
			findPreference("category_add_item").setEnabled(running);
			if (findPreference("remove_all_dummies") != null)
				findPreference("remove_all_dummies").setEnabled(running);
			if (findPreference("change_panel_item_icon") != null)
				findPreference("change_panel_item_icon").setEnabled(running);
			((SwitchPreference) findPreference("running")).setChecked(running);
		} else if (key.equals("start_on_boot")) {
			((CheckBoxPreference) findPreference(key)).setChecked(preferences.getBoolean(key, true));
		} else if (key.equals("long_press_volume_controls")) {
			((CheckBoxPreference) findPreference(key)).setChecked(preferences.getBoolean(key, false));
		} else if (key.equals("hide_when_screen_locked")) {
			((CheckBoxPreference) findPreference(key)).setChecked(preferences.getBoolean(key, false));
		} else if (key.equals("alpha_undim")) {
			((SeekBarPreference) findPreference(key)).setValue(preferences.getInt(key, 100));
		} else if (key.equals("alpha_dim")) {
			((SeekBarPreference) findPreference(key)).setValue(preferences.getInt(key, 70));
		} else if (key.equals("item_background_color")) {
			((ColorDialogPreference) findPreference(key)).setColor(preferences.getInt(key, 0x00000000));
		}
	}

	/**
	 * Sends the same NEW_ITEM request as MainActivity.startNewItem, but through the fragment's
	 * context.
	 */
	protected final void startNewItem(Bundle bdl) {
		Intent i = new Intent(context, serviceClass);
		i.setAction("com.rallebex.navigationpanelservice.action.NEW_ITEM");
		i.putExtras(bdl);
		context.startService(i);
	}

	public final IntentPickerDialog getPanelItemPickerFragment() {
		return panelItemPickerFragment;
	}

}
