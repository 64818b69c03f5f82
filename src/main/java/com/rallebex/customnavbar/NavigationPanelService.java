/*
 * Runs a floating navigation bar as a set of system overlay windows, one per panel item (app,
 * shortcut, widget, built-in action or filler), plus shared windows for dimming, the drag image, a
 * delete target and a zero-sized listener window. Intents sent to onStartCommand create, remove or
 * re-icon items once START has run initialize, which loads the saved items from the preferences.
 * onCreate must run first, because it builds every collection, window and listener that initialize
 * and the handlers use. Placement rests on per-orientation free-space maps: findFreeSpace and
 * updateItemPosition choose a slot, addItem claims it through updateFreeSpaces and removeItem
 * gives it back. onDragTouch, startDrag and cancelDrag drive dimming, moving and the delete
 * dialog, and savePanelState writes items, panel indices and the next id back to the preferences.
 */
package com.rallebex.customnavbar;

import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.Service;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.rallebex.customnavbar.demo.R;
import com.rallebex.utilities.ColorView;
import com.rallebex.utilities.DebugLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeMap;

public class NavigationPanelService extends Service implements SharedPreferences.OnSharedPreferenceChangeListener {
	/**
	 * Actions read by onStartCommand: START is handled only while not started, REMOVE_ALL_ITEMS
	 * always, and the other three only after START.
	 */
	final static String
		intentActionStart = "com.rallebex.navigationpanelservice.action.START",
		intentActionRemoveAllItems = "com.rallebex.navigationpanelservice.action.REMOVE_ALL_ITEMS",
		intentActionNewItem = "com.rallebex.navigationpanelservice.action.NEW_ITEM",
		intentActionRemoveDummyItems = "com.rallebex.navigationpanelservice.action.REMOVE_DUMMY_ITEMS",
		intentActionUpdateIcon = "com.rallebex.navigationpanelservice.action.ACTION_UPDATE_ICON";

	/**
	 * Keys read from incoming intents: NEW_ITEM reads the first seven, and UPDATE_ICON reads
	 * extraId and extraBitmap, where extraBitmap holds a file path that is decoded with
	 * BitmapFactory, not a bitmap.
	 */
	final static String
		extraIntent = "com.rallebex.navigationpanelservice.extra.INTENT",
		extraName = "com.rallebex.navigationpanelservice.extra.NAME",
		extraIcon = "com.rallebex.navigationpanelservice.extra.ICON",
		extraIconRes = "com.rallebex.navigationpanelservice.extra.ICON_RES",
		extraShortcutIconRes = "com.rallebex.navigationpanelservice.extra.SHORTCUT_ICON_RES",
		extraWidgetId = "com.rallebex.navigationpanelservice.extra.WIDGET_ID",
		extraInternalActionId = "com.rallebex.navigationpanelservice.extra.INTERNAL_ACTION_ID",
        extraId = "com.rallebex.navigationpanelservice.extra.ID",
        extraBitmap = "com.rallebex.navigationpanelservice.extra.EXTRA_BITMAP";
	
	final static String
		logTag = NavigationPanelService.class.getName();
	
	final static int
		keyRepeatTimeout = ViewConfiguration.getKeyRepeatTimeout(),
		keyRepeatDelay = ViewConfiguration.getKeyRepeatDelay();

	/**
	 * Set in onCreate and cleared in onDestroy, so getInstance returns null whenever no service
	 * object is alive.
	 */
	protected static NavigationPanelService instance = null;	

	WindowManager windowManager;

	protected Display display;
	protected SharedPreferences prefs;
	/**
	 * Both take display.getRotation() in onCreate; cancelHighlight reads lastRotation to choose
	 * the argument it passes to endDrag.
	 */
	protected int rotation, lastRotation;

	boolean
		longPressVolume = false,
		animating = false;

	private Drawable backgroundBeforeDrag;

	/**
	 * nextItemId is the id handed to the next NEW_ITEM and is saved as next_item_id. shortScreenPx
	 * and longScreenPx are the real screen sides measured in onCreate and bound the free-space
	 * maps.
	 */
	private int 
		nextItemId,
		shortScreenPx,
		longScreenPx,
		touchSlop,
		itemBackgroundColor;
	
	/**
	 * hasPhoneUi is fixed in onCreate and picks the measuring axis in updateFreeSpaces and the
	 * gravity of item windows; keyguardLocked hides every item in updateItemVisibility.
	 */
	boolean hasPhoneUi, keyguardLocked;
	
	/**
	 * dimmed tells which of alphaDim or alphaUndim the overlay shows; started is set only by
	 * initialize and gates most intents, the sticky return value and the save in onDestroy.
	 */
	private boolean
		dimmed,
		started = false,
		hideWhenLocked;
	
	boolean moving;
	
	private float
		alphaDim,
		alphaUndim;
		
	private PackageManager packageManager;
	private Handler
		handler,
		fadeHandler;
	
	private ColorView dimView;
	
	private RelativeLayout deleteTarget;
	
	/**
	 * Maps item id to PanelItem in ascending id order; each item view's id equals its key, which
	 * is how the touch handlers find the item behind a view.
	 */
	protected TreeMap items;
	private SharedPreferences.Editor prefsEditor;
	/**
	 * freeSpaces holds two TreeMaps, index 0 for portrait and 1 for landscape, each mapping the
	 * start coordinate of a free run along the bar to its length in pixels; panelIndices holds the
	 * active panel index for the same two orientations.
	 */
	private ArrayList
		freeSpaces,
		panelIndices;
	
	/**
	 * dummyLayout backs a zero-sized window that carries the system UI visibility listener;
	 * panelLayout is the full-screen window whose dummyImage shows the snapshot of a dragged item.
	 */
	private LinearLayout dummyLayout;

	RelativeLayout panelLayout;
	private ImageView dummyImage;
	
	/**
	 * updateWindowParams positions panelParams and dimParams; startDrag points dragParams at the
	 * layout params of the item being dragged.
	 */
	private WindowManager.LayoutParams
		panelParams,
		dummyParams,
		dimParams,
		deleteParams,
		dragParams;
	
	private AppWidgetManager appWidgetManager;
	private NavWidgetHost widgetHost;
	private BroadcastReceiver configReceiver;
	private BroadcastReceiver screenReceiver;
	
	/**
	 * longPressTimer runs on handler, so the removeCallbacksAndMessages call in cancelDrag also
	 * drops its task; fadeTimer runs on its own handler and times the return to the dimmed state.
	 */
	private DelayedTask
		longPressTimer,
		fadeTimer;
	
	/**
	 * Touch position at ACTION_DOWN, or a widget's recorded down position, from which drag deltas
	 * are measured.
	 */
	private float dragStartX, dragStartY;
	
	NavBarTouchDelegate touchListener;
	DragLongClickListener longClickListener;
	private View.OnTouchListener widgetTouchListener;
	
	private DragEndCallback dragEndCallback;
	private ResizeCallback resizeCallback;
	/**
	 * draggedView is the view being dragged while dragging is true; highlightedView is the widget
	 * handed to animateToSlot until cancelHighlight runs; deleteDialog is the last delete
	 * confirmation, cancelled on rotation.
	 */
	View draggedView;
	View highlightedView;
	boolean dragging;
	private AlertDialog deleteDialog;

	public NavigationPanelService() {
		new PanelServiceHook(this);
	}

	/**
	 * Paired with showItemsAfterKeyguard; each only flips keyguardLocked and reapplies visibility,
	 * so items reappear only after the second call.
	 */
	final void hideItemsForKeyguard() {
		keyguardLocked = true;
		updateItemVisibility();
	}

	final void showItemsAfterKeyguard() {
		keyguardLocked = false;
		updateItemVisibility();
	}

	/**
	 * Applies a single changed preference to the running service; keys not listed here are
	 * ignored.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		
		// running turning false stops the service, whose onDestroy then saves the panel and writes
		// running false.
		if ("running".equals(key)) {
			if (!prefs.getBoolean("running", false)) {
				stopSelf();
			}
		} else
		if ("alpha_undim".equals(key)) {
			// Preferences store percentages, so alpha_undim 80 becomes 0.8 and an overlay alpha of
			// 1 - 0.8 = 0.2; the overlay changes only when the edited value is the one now shown.
			alphaUndim = prefs.getInt("alpha_undim", 100)/100.0F;
			if (!dimmed) {
				updateDimAlpha();
			}
		} else
		if ("alpha_dim".equals(key)) {
			alphaDim = prefs.getInt("alpha_dim", 100)/100.0F;
			if (dimmed) {
				updateDimAlpha();
			}
		} else
		if ("item_background_color".equals(key)) {
			// Existing item views are recoloured in place: fillers are ColorViews and take the
			// colour through setColor, all other items through setBackgroundColor.
			itemBackgroundColor = prefs.getInt("item_background_color", 0xff000000);

			for (Object itemObj : items.values()) {
				PanelItem item = (PanelItem) itemObj;
				if (item.getView() instanceof ColorView) {
					((ColorView)item.getView()).setColor(itemBackgroundColor);
				} else {
					item.getView().setBackgroundColor(itemBackgroundColor);
				}
			}
		} else
		if ("long_press_volume_controls".equals(key)) {
			longPressVolume = prefs.getBoolean("long_press_volume_controls", false);
		} else
		if ("hide_when_screen_locked".equals(key)) {
			// The receiver is registered or unregistered only on a real change, so writing the
			// same value again does not register it twice.
			boolean old = hideWhenLocked;
			hideWhenLocked = prefs.getBoolean("hide_when_screen_locked", false);
			if (old != hideWhenLocked) {
				if (hideWhenLocked) {
					registerScreenReceiver();
				} else {
					unregisterScreenReceiver();
				}
			}
		}
	}

	/**
	 * Started service only; binding returns no interface.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		DebugLog.info(logTag, "onStartCommand. Intent: " + (intent != null ? intent.toString() : null));
		
		if (intent != null) {
			// START runs initialize once; a second START while running falls through and only
			// returns START_STICKY.
			if (!started && intentActionStart.equals(intent.getAction())) {
				
				initialize();
				
			} else
			if (started && intentActionNewItem.equals(intent.getAction())) {
				// NEW_ITEM builds a PanelItem from the extras and sizes it along and across the
				// bar from its icon, widget info or free space. It then places the item in the
				// first free run long enough through findFreeSpace and addItem; a failure in
				// either step shows a toast and releases the widget id.
				Bundle extras = intent.getExtras();
				
				Intent createIntent = extras.getParcelable(extraIntent);
				String name = extras.getString(extraName);
				Bitmap icon = extras.getParcelable(extraIcon);
				int iconRes = extras.getInt(extraIconRes);
				Intent.ShortcutIconResource shortcutIconRes = extras.getParcelable(extraShortcutIconRes);
				int widgetId = extras.getInt(extraWidgetId);
				int internalActionId = extras.getInt(extraInternalActionId);
				
				// The id is taken and the counter advanced before placement, so a failed add still
				// uses up the id.
				int id = nextItemId;
				
				nextItemId++;
				
				int width = 0;
				int height = 0;
				
				Resources sourceResources = null;
				// Package that supplies the icon resources: the target component's package, else
				// the package named by the shortcut icon resource, else none.
				String sourcePackage = (createIntent != null && createIntent.getComponent() != null)? createIntent.getComponent().getPackageName() : (shortcutIconRes != null)? shortcutIconRes.packageName : null;
				
				try {
					sourceResources = (sourcePackage != null)? packageManager.getResourcesForApplication(sourcePackage) : null;
				} catch (PackageManager.NameNotFoundException e) {
					DebugLog.warn(logTag, e);
				}
					
				// With no bitmap and no resource id, the shortcut icon resource name is resolved
				// in the source package; null type and package make getIdentifier treat it as a
				// fully qualified name.
				if (icon == null && iconRes == 0 && shortcutIconRes != null && sourceResources != null) {
					iconRes = sourceResources.getIdentifier(shortcutIconRes.resourceName, null, null);
				}
				
				PanelItem item = new PanelItem(
						id, name, createIntent, sourcePackage, widgetId, internalActionId, icon, iconRes);
				
				// The item is bound to the current orientation and to that orientation's active
				// panel, so it is shown only there.
				int orientationIndex = getOrientationIndex();
				item.setOrientation(orientationIndex);
				item.setPanelIndex((Integer) panelIndices.get(orientationIndex));
				
				// item types: 3 widget, 4 internal action, 5 dummy
				if (isPhoneLayout(this)) {
					// Horizontal bar: height is the system bar height, except for a built-in
					// action with its own bitmap, which keeps the bitmap height; width follows the
					// icon's aspect ratio, e.g. a 96x72 icon at height 48 gives 96/72*48 = 64.
					height = (item.getType() != 4 || icon == null)? getNavigationBarHeight() : icon.getHeight();
					if (icon != null) {
						DebugLog.info(logTag, "icon dimen: " + icon.getWidth() + " " + icon.getHeight());
						width = (icon.getHeight() != 0)? (int) (1f * icon.getWidth() / icon.getHeight() * height) : height;
					} else
					if (iconRes != 0 && sourceResources != null) {
						Drawable drawable = sourceResources.getDrawable(iconRes);
						DebugLog.info(logTag, "drawable dimen: " + drawable.getIntrinsicWidth() + " " + drawable.getIntrinsicHeight());
						width = (drawable.getIntrinsicHeight() != 0)? (int) (1f * drawable.getIntrinsicWidth() / drawable.getIntrinsicHeight() * height) : height;
					} else
					if (item.getType() == 5) {
						item.setWidth(1);
						int start = findFreeSpace(item);
						item.setXPos(start - 1);
						int end = getUpperExtensionCoordinate(item);
						width = end + 1 - start;
						DebugLog.info(logTag, start + " " + end);
					} else {
						width = height;
					}
				} else {
					// Vertical bar: the same rules with the axes swapped, the system bar width
					// fixing the breadth and the icon ratio the length.
					width = (item.getType() != 4 || icon == null)? getNavigationBarWidth() : icon.getWidth();
					if (icon != null) {
						DebugLog.info(logTag, "icon dimen: " + icon.getWidth() + " " + icon.getHeight());
						height = (icon.getWidth() != 0)? (int) (1f * icon.getHeight() / icon.getWidth() * width) : width;
					} else
					if (iconRes != 0 && sourceResources != null) {
						Drawable drawable = sourceResources.getDrawable(iconRes);
						DebugLog.info(logTag, "drawable dimen: " + drawable.getIntrinsicWidth() + " " + drawable.getIntrinsicHeight());
						height = (drawable.getIntrinsicWidth() != 0)? (int) (1f * drawable.getIntrinsicHeight() / drawable.getIntrinsicWidth() * width) : width;
					} else
					if (item.getType() == 5) {
						item.setHeight(1);
						int start = findFreeSpace(item);
						item.setYPos(start - 1);
						int end = getUpperExtensionCoordinate(item);
						height = end + 1 - start;
					} else {
						height = width;
					}
				}
				
				// Widgets use the smaller of their minimum and minimum resize sizes, converted
				// from dp to px with rounding: 110 dp at density 2 gives 220 px, and with 80 dp
				// (160 px) and a bar height of 48 the width becomes 220/160*48 = 66, never below
				// half the bar height.
				if (item.getType() == 3) {
					AppWidgetProviderInfo widgetInfo = appWidgetManager.getAppWidgetInfo(widgetId);
					int w = (int) (Math.min(widgetInfo.minWidth, widgetInfo.minResizeWidth) * getResources().getDisplayMetrics().density + 0.5);
					int h = (int) (Math.min(widgetInfo.minHeight, widgetInfo.minResizeHeight) * getResources().getDisplayMetrics().density + 0.5);
					
					if (isPhoneLayout(this)) {
						width = (h > 0)? (int) (1f * w / h * height) : w;
						if (width < height / 2) {
							width = height / 2;
						}
					} else {
						height = (w > 0)? (int) (1f * h / w * width) : h;
						if (height < width / 2) {
							height = width / 2;
						}
					}
				}
				
				item.setHeight(height);
				item.setWidth(width);
				
				// Start of the first free run that can hold the item's length; -1 means none,
				// which leads to the not-enough-space toast.
				int start = findFreeSpace(item);
				
				if (start >= 0) {
					if (isPhoneLayout(this)) {
						item.setXPos(start);
					} else {
						item.setYPos(start);
					}

					DebugLog.info(logTag, "new item: " + id + " width=" + width + " height=" + height);

					// addItem can still refuse the item, when updateItemPosition finds no fit or
					// the widget provider is gone; the allocated widget id is then deleted from
					// the host.
					if (!addItem(item)) {
						DebugLog.warn(logTag, "cannot add item");
						Toast.makeText(this, R.string.text_can_t_add_item, Toast.LENGTH_SHORT).show();
						
						if (item.getType() == 3 && item.getWidgetId() > 0) {
							widgetHost.deleteAppWidgetId(item.getWidgetId());
						}
					}
				} else {
					DebugLog.warn(logTag, "no free space");
					Toast.makeText(this, R.string.text_not_enough_space, Toast.LENGTH_SHORT).show();

					if (item.getType() == 3 && item.getWidgetId() > 0) {
						widgetHost.deleteAppWidgetId(item.getWidgetId());
					}
				}
			} else
			if (intentActionRemoveAllItems.equals(intent.getAction())) {
				removeAllItems();
			} else
			if (started && intentActionRemoveDummyItems.equals(intent.getAction())) {
				// Keys are copied first because removeItem deletes from items during the loop,
				// which iteration over the live key set would not survive.
				Integer[] itemKeys = (Integer[]) items.keySet().toArray(new Integer[0]);
				for (int itemKey : itemKeys) {
					if (((PanelItem) items.get(itemKey)).getType() == 5) {
						removeItem(itemKey);
					}
				}
				
				// Saved at once so the removed fillers stay gone after a restart.
				savePanelState();
			} else
			if (started && intentActionUpdateIcon.equals(intent.getAction())) {
				
				Bundle extras = intent.getExtras();
				
				int id = extras.getInt(extraId);
				// No path means the user icon is cleared and the item falls back to its own bitmap
				// or resource icon.
				String path = extras.getString(extraBitmap);
				PanelItem item = (PanelItem) items.get(id);
				
				Bitmap bitmap = null;
				if (path != null) {
					bitmap = BitmapFactory.decodeFile(path);
				}
				
				if (item == null) {
					DebugLog.error(logTag, "unknown item id in ACTION_UPDATE_ICON: " + id);
				} else
				if (path != null && bitmap == null) {
					DebugLog.error(logTag, "bitmap == null in ACTION_UPDATE_ICON");
					Toast.makeText(this, R.string.text_could_not_load_icon, Toast.LENGTH_SHORT).show();
				} else {
					item.setIconUser(bitmap);
					
					Resources sourceResources = null;
					Drawable drawable = null;
					
					try {
						DebugLog.info(logTag, "update icon. package: " + item.getPackageName());
						sourceResources = (item.getPackageName() != null)? packageManager.getResourcesForApplication(item.getPackageName()) : null;
					} catch (PackageManager.NameNotFoundException e) {
						DebugLog.error(logTag, e);
					}
					
					// Same icon order as addItem: user bitmap, then stored bitmap, then the
					// resource from the item's package; the pressed state shows a tinted copy.
					if (item.getIconUser() != null) {
						drawable = new BitmapDrawable(sourceResources, item.getIconUser());
					} else
					if (item.getIcon() != null) {
						drawable = new BitmapDrawable(sourceResources, item.getIcon());
					} else
					if (item.getIconRes() != 0 && sourceResources != null) {
						drawable = sourceResources.getDrawable(item.getIconRes());
					}
					
					StateListDrawable stateList = new StateListDrawable();
					stateList.addState(new int[] { android.R.attr.state_pressed}, tintDrawable(drawable, 0x4f));
					stateList.addState(new int[] {}, drawable);
					
					((ImageView)item.getView()).setImageDrawable(stateList);
				}
			}
		} else
		if (!started) {
			DebugLog.warn(logTag, "Service restarted. Calling init() again.");
			initialize();
		}
		
		int ret;
		
		// START_STICKY is returned only once initialised; an intent handled before START stops the
		// service and asks not to be restarted.
		if (started) {
			ret = Service.START_STICKY;
		} else {
			DebugLog.warn(logTag, "Service not normally started. Calling stopSelf()");
			
			stopSelf();

			ret = Service.START_NOT_STICKY;
		}
		
		return ret;
	}

	/**
	 * Needs the collections and screen sizes from onCreate. Saved items are placed in the set's
	 * iteration order, each claiming free space as it goes; an item that no longer fits or whose
	 * widget is gone is left out of items and is dropped at the next save.
	 */
	private void initialize() {
		started = true;
		
		resetFreeSpaces();
		
		// Appended portrait first, then landscape, matching the orientation index used to read
		// them.
		int panelIndex0 = prefs.getInt("panel_index_0", 0);
		int panelIndex1 = prefs.getInt("panel_index_1", 0);
		panelIndices.add(panelIndex0);
		panelIndices.add(panelIndex1);
		
		for (String jsonString : prefs.getStringSet("items", new HashSet<String>())) {
			PanelItem item = new PanelItem(jsonString);
			addItem(item);
		}
		
		// Widget host views receive updates only from here on.
		widgetHost.startListening();

		updateItemVisibility();
		
		prefsEditor.putBoolean("running", true);
		prefsEditor.commit();
	}

	/**
	 * Reads settings and creates every collection, listener, timer and window parameter set,
	 * measures the screen, then adds the four shared windows; updateWindowParams needs the screen
	 * and bar sizes, and the views are added only after their params are set.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
				
		DebugLog.init(this);
		DebugLog.info(logTag, "onCreate");
		
		instance = this;
		
		prefs = getSharedPreferences("customnavbar_prefs", MODE_PRIVATE);
		prefsEditor = prefs.edit();
		
		// Ids start at 1 by default, keeping 0 as the marker that savePanelState skips.
		nextItemId = prefs.getInt("next_item_id", 1);

		alphaUndim = prefs.getInt("alpha_undim", 100)/100.0F;
		alphaDim = prefs.getInt("alpha_dim", 100)/100.0F;
		
		itemBackgroundColor = prefs.getInt("item_background_color", 0xff000000);
		
		longPressVolume = prefs.getBoolean("long_press_volume_controls", false);

		hideWhenLocked = prefs.getBoolean("hide_when_screen_locked", false);
		// Registering here also reads the current keyguard state before any item exists.
		if (hideWhenLocked) {
			registerScreenReceiver();
		}
		
		prefs.registerOnSharedPreferenceChangeListener(this);
		
		packageManager = getPackageManager();
	
		windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		display = windowManager.getDefaultDisplay();
		
		appWidgetManager = AppWidgetManager.getInstance(this);
		widgetHost = new NavWidgetHost(this, 0);

		handler = new Handler();
		fadeHandler = new Handler();
		
		longPressTimer = new DelayedTask(handler);
		fadeTimer = new DelayedTask(fadeHandler);
		
		items = new TreeMap();
		freeSpaces = new ArrayList();
		panelIndices = new ArrayList();
		
		longClickListener = new DragLongClickListener(this);
		touchListener = new NavBarTouchDelegate(this);
		widgetTouchListener = new NavBarTouchListener(this);
		dragEndCallback = new NavDragCallback(this);
		resizeCallback = new WidgetResizeListener(this);
		
		rotation = display.getRotation();
		lastRotation = rotation;
		
		/* screen metrics */
			
		int width = getScreenWidth(this);
		int height = getScreenHeight(this);
		
	    // Example: a 1080 x 1920 screen at density 3 has a smaller side of 360 dp, below 600, so
	    // hasPhoneUi is true; a failed size lookup returning 0 also counts as phone UI.
	    this.hasPhoneUi = (Math.min(width, height) <= 0) || ((int) (Math.min(width, height) / getResources().getDisplayMetrics().density)) < 600;
	    this.dimmed = false;
	    this.moving = false;
	    this.shortScreenPx = Math.min(width, height);
	    this.longScreenPx = Math.max(width, height);
	    this.touchSlop = ViewConfiguration.get(this).getScaledTouchSlop();

	    DebugLog.info(logTag, "screenWidth=" + width + " screenHeight=" + height
	    		+ " currentRotation=" + rotation
	            + " hasPhoneUI=" + hasPhoneUi
	            + " shortScreenSizePx=" + shortScreenPx
	            + " longScreenSizePx=" + longScreenPx
	            + " mTouchSlop=" + touchSlop);
		
		/* setup panel window */

		panelParams = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT, 
				WindowManager.LayoutParams.WRAP_CONTENT, 
				WindowManager.LayoutParams.TYPE_SYSTEM_ERROR, 
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
					WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
					WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
					WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
				PixelFormat.TRANSLUCENT);
		
		// Zero-sized window at the top left with no visible content; it exists to receive system
		// UI visibility changes through the listener set below.
		dummyParams = new WindowManager.LayoutParams(
								WindowManager.LayoutParams.MATCH_PARENT, 
								WindowManager.LayoutParams.MATCH_PARENT, 
								WindowManager.LayoutParams.TYPE_SYSTEM_ERROR, 
								WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
									WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
								PixelFormat.OPAQUE);
		dummyParams.gravity = Gravity.TOP | Gravity.LEFT;
		dummyParams.width = 0;
		dummyParams.height = 0;
		dummyParams.x = 0;
		dummyParams.y = 0;

		dimParams = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.MATCH_PARENT, 
				WindowManager.LayoutParams.MATCH_PARENT, 
				WindowManager.LayoutParams.TYPE_SYSTEM_ERROR, 
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
					WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
					WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
					WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
				PixelFormat.TRANSLUCENT);

		// Full-screen delete target that takes no touches; it shows a translucent red fill and a
		// large multiplication sign only while an item is dragged.
		deleteParams = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.MATCH_PARENT, 
				WindowManager.LayoutParams.MATCH_PARENT, 
				0,
				0,
				WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY, 
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
					WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
				PixelFormat.TRANSLUCENT);

		// Must follow the creation of the params and precede adding the windows, since it sets
		// panel and dim size, offset and gravity.
		updateWindowParams();

	    dummyLayout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.dummy, null);
	    
	    panelLayout = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.panelitem_dummy, null);

	    dummyImage = (ImageView) panelLayout.findViewById(R.id.dummyImage);
	    
	    dimView = new ColorView(this);
	    
	    deleteTarget = new RelativeLayout(this);
	    deleteTarget.setBackgroundColor(Color.argb(0x60, 255, 0, 0));
	    deleteTarget.setVisibility(View.INVISIBLE);
	    
	    TextView label = new TextView(this);
	    label.setText("\u00d7");
	    label.setTextSize(300);

	    RelativeLayout.LayoutParams labelParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	    labelParams.addRule(RelativeLayout.CENTER_IN_PARENT);

	    deleteTarget.addView(label, labelParams);

	    
	    // The drag image window stays invisible until startDrag.
	    panelLayout.setVisibility(View.INVISIBLE);
	    
	    dimView.setPatternEnabled(false);
	    // The overlay alpha is the complement of the configured opacity, e.g. alpha_undim 100
	    // gives 0, a fully transparent overlay.
	    dimView.setAlpha(dimmed? 1.0f - alphaDim : 1.0f - alphaUndim);

	    // Added in the order dummy, panel, dim, delete; addItem later re-adds panel and dim after
	    // each new item window.
	    windowManager.addView(dummyLayout, dummyParams);
	    
	    windowManager.addView(panelLayout, panelParams);
	    windowManager.addView(dimView, dimParams);
	    
	    windowManager.addView(deleteTarget, deleteParams);

	    dummyLayout.setOnSystemUiVisibilityChangeListener(new SystemUiVisibilityListener(this));
	    

		// Configuration changes such as rotation arrive through this receiver; onDestroy
		// unregisters it.
		configReceiver = new ConfigChangeReceiver(this);
		registerReceiver(configReceiver, new IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED));

		prefs.getBoolean("run_foreground", false);
	}
	
	/**
	 * Removes every window this service added, the shared ones and each item view, with failures
	 * only logged, then stops the receivers and the widget host. The panel is saved only if
	 * initialize ran, so a service that never started does not overwrite the saved items with an
	 * empty set; running is committed false in every case.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		DebugLog.info(logTag, "onDestroy");
		
		DebugLog.info(logTag, "shutdown");
		
		instance = null;
		
		View[] views = {
			dummyLayout,
			dimView,
			panelLayout,
			deleteTarget
		};
		
		for (View view : views) {
			removeViewSafely(view);
		}

		for (Object item : items.values()) {
			removeViewSafely(((PanelItem) item).getView());			
		}
        
        try {
        	unregisterReceiver(configReceiver);
        } catch (IllegalArgumentException e) { // configReceiver not registered
        }
        
        unregisterScreenReceiver();
        
        widgetHost.stopListening();
        
        if (started) {
        	savePanelState();
        }
        
        prefsEditor.putBoolean("running", false);
        prefsEditor.commit();
        
        prefs.unregisterOnSharedPreferenceChangeListener(this);
	}
	
	public static NavigationPanelService getInstance() {
		return instance;
	}
	
	protected void notifyAccessibility(View view) {
		notifyAccessibilityWithData(view, null);
	}

	/**
	 * Builds an announcement event carrying the view's content description, such as menuback or
	 * volumeup set in addItem, and hands it straight to the running VolumeKeyService; with no such
	 * instance the event is dropped.
	 */
	protected static void notifyAccessibilityWithData(View view, Parcelable data) {
		AccessibilityEvent event = AccessibilityEvent.obtain();
		
		event.setEventType(AccessibilityEvent.TYPE_ANNOUNCEMENT);
		event.setContentDescription(view.getContentDescription());
		if (data != null) {
			event.setParcelableData(data);
		}
		
		VolumeKeyService service = VolumeKeyService.getInstance();
		if (service != null) {
			service.onAccessibilityEvent(event);
		}
	}
	
	/**
	 * The alpha argument is not used, and the tint is always 0x4f white multiplied over a mutable
	 * ARGB copy. Any drawable, such as an adaptive or vector icon, is drawn into that copy at its
	 * own size. Null gives null.
	 */
	private Drawable tintDrawable(Drawable drawable, int alpha) {
		Drawable tinted = null;
		if (drawable != null) {
			// The copy takes the drawable's intrinsic size, so a 96x96 icon becomes a 96x96 ARGB
			// bitmap.
			Bitmap newBm = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
			
			Canvas canvas = new Canvas(newBm);
			drawable.setBounds(0, 0, newBm.getWidth(), newBm.getHeight());
			drawable.draw(canvas);
			// MULTIPLY scales colour and alpha by the source alpha 0x4f/255, about 0.31, so an
			// opaque pixel ends near alpha 79 and the pressed image is a faint form of the icon.
			canvas.drawColor(Color.argb(0x4f, 255, 255, 255), android.graphics.PorterDuff.Mode.MULTIPLY);
			// Detaches the bitmap from the canvas once drawing is done.
			canvas.setBitmap(null);
			
			tinted = new BitmapDrawable(getResources(), newBm);
		}
		return tinted;
	}

	/**
	 * Reads the platform's own dimension by name, using the landscape variant in landscape; when
	 * the resource is missing it returns 0 after logging, and callers then size items and windows
	 * with 0.
	 */
	private int getNavigationBarHeight() {
		int resourceId = 0, result = 0;

		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			resourceId =
					Resources.getSystem().getIdentifier("navigation_bar_height_landscape", "dimen", "android");
		} else {
			resourceId =
					Resources.getSystem().getIdentifier("navigation_bar_height", "dimen", "android");
		}

		if (resourceId > 0) {
			result = Resources.getSystem().getDimensionPixelSize(resourceId);
		}
		if (result == 0) {
			DebugLog.error(logTag, "getNavigationBarHeight returns 0");
		}
		return result;
	}

	/**
	 * Width of a vertical system bar, looked up by resource name; 0 when absent.
	 */
	private static int getNavigationBarWidth() {
		int resourceId, result = 0;

		resourceId =
				Resources.getSystem().getIdentifier("navigation_bar_width", "dimen", "android");

		if (resourceId > 0) {
			result = Resources.getSystem().getDimensionPixelSize(resourceId);
		}
		if (result == 0) {
			DebugLog.error(logTag, "getNavigationBarWidth returns 0");
		}
		return result;
	}

	/**
	 * Real display width including system decorations: the hidden getRawWidth through reflection
	 * on API 14 to 16, getRealMetrics from 17; 0 below 14 or when reflection fails.
	 */
	private static int getScreenWidth(Context context) {
		int result = 0;
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();

		if (android.os.Build.VERSION.SDK_INT >= 14) {
			if (android.os.Build.VERSION.SDK_INT < 17) {
			    try {
			        Method mGetRawW = Display.class.getMethod("getRawWidth");
			        result = (Integer) mGetRawW.invoke(display);
			    } catch (IllegalArgumentException e) {
			    	DebugLog.error(logTag, e);
			    } catch (IllegalAccessException e) {
			    	DebugLog.error(logTag, e);
			    } catch (InvocationTargetException e) {
			    	DebugLog.error(logTag, e);
			    } catch (NoSuchMethodException e) {
			    	DebugLog.error(logTag, e);
			    }
			} else {
			    DisplayMetrics realMetrics = new DisplayMetrics();
			    display.getRealMetrics(realMetrics);
			    result = realMetrics.widthPixels;
			}
		}
		return result;
	}

	/**
	 * Same as getScreenWidth, for the height.
	 */
	private static int getScreenHeight(Context context) {
		int result = 0;
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();

		if (android.os.Build.VERSION.SDK_INT >= 14) {
			if (android.os.Build.VERSION.SDK_INT < 17) {
			    try {
			        Method mGetRawH = Display.class.getMethod("getRawHeight");
			        result = (Integer) mGetRawH.invoke(display);
			    } catch (IllegalArgumentException e) {
			    	DebugLog.error(logTag, e);
			    } catch (IllegalAccessException e) {
			    	DebugLog.error(logTag, e);
			    } catch (InvocationTargetException e) {
			    	DebugLog.error(logTag, e);
			    } catch (NoSuchMethodException e) {
			    	DebugLog.error(logTag, e);
			    }
			} else {
			    DisplayMetrics realMetrics = new DisplayMetrics();
			    display.getRealMetrics(realMetrics);
			    result = realMetrics.heightPixels;
			}
		}
		return result;
	}

	/**
	 * True in portrait, and in landscape when the real height is at least 600 dp; landscape at
	 * 1080 px and density 3 is 360 dp, so false, and the bar then runs vertically on the right.
	 * The result decides along which axis items are measured and placed throughout this class.
	 */
	public static boolean isPhoneLayout(Context context) {
		return context.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE
				|| (int) (getScreenHeight(context) / context.getResources().getDisplayMetrics().density) >= 600;
	}

	/**
	 * Reapplies the alpha of the current state after a preference change, without touching the
	 * fade timer.
	 */
	private synchronized void updateDimAlpha() {
		if (dimmed) {
			dimView.setAlpha(1.0F - alphaDim);
		} else {
			dimView.setAlpha(1.0F - alphaUndim);
		}
	}
	
	/**
	 * Switches the overlay to the dimmed alpha once; further calls while dimmed do nothing.
	 */
	protected final synchronized void dim() {
		if (!dimmed) {
			dimView.setAlpha(1.0F - alphaDim);
			dimmed = true;
		}
	}
	
	/**
	 * With immediate=true any pending fade is cancelled. Otherwise an already undimmed bar only
	 * reposts the fade task. A dimmed bar is undimmed and, unless immediate, schedules
	 * DimBarRunnable after 1500 ms.
	 */
	protected final synchronized void undim(boolean immediate) {
		if (immediate) {
			fadeTimer.cancelTask();
		} else {
			if (!dimmed) {
				fadeTimer.repost();
			}
		}
		
		if (dimmed) {
			dimView.setAlpha(1.0F - alphaUndim);
			dimmed = false;
			
			if (!immediate) {
				fadeTimer.postTask(new DimBarRunnable(this), 1500);
			}
		}
	}
	
	/**
	 * Items with id 0 or below are left out, which drops entries that addItem marked invalid.
	 * The panel indices are written only once initialize has supplied them.
	 */
	protected final void savePanelState() {
		if (started) {
			prefsEditor.putInt("panel_index_0", (Integer) panelIndices.get(0));
			prefsEditor.putInt("panel_index_1", (Integer) panelIndices.get(1));
		}

		// A fresh set replaces the stored one on each save; each entry is one item's JSON, read
		// back by the PanelItem constructor in initialize.
		Set<String> stringSet = new HashSet<String>();
		
		for (Object item : items.values()) {
			PanelItem itemAdded = (PanelItem) item;
			if (itemAdded.getId() > 0) {
				stringSet.add(itemAdded.toJson());
			}
		}
		
		prefsEditor.putStringSet("items", stringSet);
		
		prefsEditor.putInt("next_item_id", nextItemId);
		prefsEditor.commit();
	}

	/**
	 * Horizontal bar: the panel and dim windows anchor to the bottom left and are offset by the
	 * bar height past the bottom edge, the dim window one bar high across the full width. Vertical
	 * bar: the same anchored to the top right, offset by the bar width past the right edge, the
	 * dim window one bar wide.
	 */
	private void updateWindowParams() {
		if (isPhoneLayout(this)) {
			panelParams.gravity = Gravity.LEFT | Gravity.BOTTOM;
			panelParams.x = 0;
			panelParams.y = -getNavigationBarHeight();
			panelParams.height = getScreenHeight(this);
			panelParams.width = getScreenWidth(this);
			
			dimParams.height = getNavigationBarHeight();
			dimParams.width = getScreenWidth(this);
			dimParams.gravity = Gravity.LEFT | Gravity.BOTTOM;
			dimParams.x = 0;
			dimParams.y = -getNavigationBarHeight();
			
		} else {
			panelParams.gravity = Gravity.RIGHT | Gravity.TOP;
			panelParams.x = -getNavigationBarWidth();
			panelParams.y = 0;
			panelParams.height = getScreenHeight(this);
			panelParams.width = getScreenWidth(this);
			
			dimParams.height = getScreenHeight(this);
			dimParams.width = getNavigationBarWidth();
			dimParams.gravity = Gravity.RIGHT | Gravity.TOP;
			dimParams.x = -getNavigationBarWidth();
			dimParams.y = 0;
		}
	}
	
	/**
	 * Keeps the free-space map of the item's orientation in step with an item being placed (added
	 * true) or freed (added false). Placing splits the run that holds the start: {0: 720} with an
	 * item at 100 of length 50 becomes {0: 100, 150: 570}. Freeing merges with a run ending
	 * exactly at the start and one starting exactly at the end, so removing that item restores {0:
	 * 720}.
	 */
	void updateFreeSpaces(boolean added, PanelItem item) {
		int orientation = item.getOrientation();
		TreeMap map = (TreeMap) freeSpaces.get(orientation);
		int startCoord, itemSize;
		
		// orientation is an index: 0 portrait, 1 landscape
		if (orientation == 0 || !hasPhoneUi) {
			startCoord = item.getXPos();
			itemSize = item.getWidth();
		} else {
			startCoord = item.getYPos();
			itemSize = item.getHeight();
		}
		
		// Out-of-range positions are only logged; the map is still updated with them.
		if (startCoord < 0) {
			DebugLog.error(logTag, "updateFreeSpaces: negative startCoord: " + startCoord 
					+ " itemSize: " + itemSize
					+ " orientation: " + orientation);
		}
		
		if (isPhoneLayout(this)) {
			if (startCoord + itemSize > longScreenPx) {
				DebugLog.error(logTag, "updateFreeSpaces: item leaving screen: startCoord: " + startCoord 
						+ " itemSize: " + itemSize
						+ " orientation: " + orientation 
						+ " longScreenSizePx: " + longScreenPx);
			}
		} else {
			if (startCoord + itemSize > shortScreenPx) {
				DebugLog.error(logTag, "updateFreeSpaces: item leaving screen: startCoord: " + startCoord 
						+ " itemSize: " + itemSize
						+ " orientation: " + orientation
						+ " shortScreenSizePx: " + shortScreenPx);
			}
		}
		
		if (added) {
			// Placing expects the start to lie inside the run at or below it; with no such run the
			// map is left as it is.
			Integer firstKey = (Integer)map.floorKey(startCoord);

			if (firstKey != null) {
				int oldSize = (Integer) map.get(firstKey);
				map.remove(firstKey);
				if (firstKey < startCoord) {
					map.put(firstKey, startCoord - firstKey); // new free space to the left
				}
				if (firstKey + oldSize > startCoord + itemSize) {
					map.put(startCoord + itemSize, firstKey + oldSize - (startCoord + itemSize)); // new free space to the right
				}
			} else {
				DebugLog.error(logTag, "updateFreeSpaces: no free space for start coord: startCoord: " + startCoord 
						+ " itemSize: " + itemSize
						+ " orientation: " + orientation);
				return;
			}
		} else {
			// newSize gathers the merged length: the left neighbour if it ends exactly at
			// startCoord, then the item itself, then a right neighbour starting at its end.
			int newSize = 0;
			Integer key = (Integer)map.floorKey(startCoord);

			if (key != null && key + ((Integer)map.get(key)).intValue() < startCoord) { // floorKey is to the left of startCoord but not adjacent to the new free space
				key = startCoord;
				newSize = 0;
			} else
			if (key == null || key + ((Integer)map.get(key)) < startCoord) { // no free space at or below startCoord
				key = startCoord;
				newSize = 0;
			} else
			if (key != null && key + ((Integer)map.get(key)) >= startCoord) { // free space directly to the left
				newSize += ((Integer)map.get(key)).intValue();
				if (key + ((Integer)map.get(key)) > startCoord) {
					DebugLog.error(logTag, "updateFreeSpaces: error in free spaces tree map: added: " + added
							+ " startCoord: " + startCoord 
							+ " itemSize: " + itemSize 
							+ " key: " + key 
							+ " value: " + map.get(key)
							+ " orientation: " + orientation);
				}
			}

			newSize += itemSize;
			
			int nextKey = startCoord + itemSize;
			
			if (map.containsKey(nextKey)) { // free space directly to the right
				newSize += (Integer) map.get(nextKey);
				map.remove(nextKey);
			}
			
			// When a left neighbour was merged, key is its start, so its entry is overwritten with
			// the longer length.
			map.put(key, newSize);
		}
		
		DebugLog.info(logTag, "updateFreeSpaces: added: " + added + " startCoord: " + startCoord 
				+ " itemSize: " + itemSize
				+ " orientation: " + orientation);
		
		logFreeSpaces(orientation);
	}
	
	/**
	 * Gives both orientations a single free run from 0: portrait spans the short side; landscape
	 * spans the short side with phone UI and the long side without it.
	 */
	private void resetFreeSpaces() {
		freeSpaces.clear();
		
		freeSpaces.add(new TreeMap());
		freeSpaces.add(new TreeMap());
		
		((TreeMap)freeSpaces.get(0)).put(0, shortScreenPx);
		
		if (hasPhoneUi) {
			((TreeMap)freeSpaces.get(1)).put(0, shortScreenPx);
		} else {
			((TreeMap)freeSpaces.get(1)).put(0, longScreenPx);
		}
	}
	
	/**
	 * Last coordinate the item could reach by growing into a free run that starts right after it:
	 * an item at 100 of length 1 with a free run {101: 50} gives 100 + 1 + 50 - 1 = 150, and with
	 * no adjacent run the result is its own last coordinate, 100.
	 */
	private int getUpperExtensionCoordinate(PanelItem item) {
		TreeMap map = (TreeMap) freeSpaces.get(item.getOrientation());
		
		int coord, size;
		if (isPhoneLayout(this)) {
			coord = item.getXPos();
			size = item.getWidth();
		} else {
			coord = item.getYPos();
			size = item.getHeight();
		}
		
		Integer key = (Integer)map.higherKey(coord);
		int extensionCoord;

		if (key == null) {
			extensionCoord = coord + size - 1;
		} else
		if (coord + size < key) { // next free space is not adjacent
			extensionCoord = coord + size - 1;
		} else
		if (coord + size > key) { // strange
			DebugLog.error(logTag, "getUpperExtensionCoordinate: overlap in free spaces: " + key + " with size " + map.get(key) + " startCoord=" + coord
					+ " itemSize=" + size);
			extensionCoord = coord + size + ((Integer)map.get(key)).intValue() - 1;
		} else { // normal case: directly adjacent free space
			extensionCoord = coord + size + ((Integer)map.get(key)).intValue() - 1;
		}
		
		return extensionCoord;
	}
	
	/**
	 * First fit: walks the runs by ascending start and returns the start of the first whose length
	 * reaches the item's length, or -1; the item's current position plays no part.
	 */
	private int findFreeSpace(PanelItem item) {
		TreeMap map = (TreeMap) freeSpaces.get(item.getOrientation());
		int size;
		
		if (isPhoneLayout(this)) {
			size = item.getWidth();
		} else {
			size = item.getHeight();
		}
		
		for (Object key : map.navigableKeySet()) {
			if (((Integer)map.get(key)).intValue() >= size) {
				return (Integer) key;
			}
		}
		
		return -1;
	}
	
	private void logFreeSpaces(int orientation) {
		TreeMap map = (TreeMap) freeSpaces.get(orientation);

		for (Object key : map.navigableKeySet()) {
			DebugLog.info(logTag, "free space: " + key + " " + map.get(key));
		}
	}
	
	/**
	 * Checks the item against the free runs around its position; the map itself is not changed and
	 * must not contain the item's own space. The item stays where it is when the run at or below
	 * its start covers it; otherwise it slides left to end flush with that run, or right to the
	 * start of the next run, if that run is long enough. With {0: 100}, an item at 80 of length 40
	 * moves to 60.
	 */
	private boolean updateItemPosition(PanelItem itemAdded) {
		boolean doesFit = false;
		TreeMap map = (TreeMap) freeSpaces.get(itemAdded.getOrientation());
		
		int startCoord, itemSize;
		if (itemAdded.getOrientation() == 0 || !hasPhoneUi) {
			startCoord = itemAdded.getXPos();
			itemSize = itemAdded.getWidth();
		} else {
			startCoord = itemAdded.getYPos();
			itemSize = itemAdded.getHeight();
		}
		
		Integer floorKey = (Integer) map.floorKey(startCoord);
		Integer higherKey = (Integer) map.higherKey(startCoord);
		
		int floorSize = (floorKey != null)? (Integer) map.get(floorKey) : 0;
		int higherSize = (higherKey != null)? (Integer) map.get(higherKey) : 0;
		
		DebugLog.info(logTag, "updateItemPosition: item: " + startCoord + " " + itemSize 
				+ " floor: " + floorKey + " " + floorSize 
				+ " higher: " + higherKey + " " + higherSize);
		
		boolean doesFitLeft = (floorKey != null)? startCoord < floorKey + floorSize && itemSize <= floorSize : false;
		boolean doesFitRight = (higherKey != null)? startCoord + itemSize > higherKey && itemSize <= higherSize : false;

		if (floorKey != null && floorKey + floorSize >= startCoord + itemSize) {
			DebugLog.info(logTag, "updateItemPosition: fits");
			
			doesFit = true;
		} else
		if (doesFitLeft) {
			startCoord = floorKey + floorSize - itemSize;
			if (itemAdded.getOrientation() == 0 || !hasPhoneUi) {
				itemAdded.setXPos(startCoord);
			} else {
				itemAdded.setYPos(startCoord);
			}

			DebugLog.info(logTag, "updateItemPosition: moved to " + startCoord);
			
			doesFit = true;
		} else
		if (doesFitRight) {
			startCoord = higherKey;
			
			if (itemAdded.getOrientation() == 0 || !hasPhoneUi) {
				itemAdded.setXPos(startCoord);
			} else {
				itemAdded.setYPos(startCoord);
			}

			DebugLog.info(logTag, "updateItemPosition: moved to " + startCoord);
			
			doesFit = true;
		} else {
			DebugLog.info(logTag, "updateItemPosition: doesn't fit, can't update position");
		}
		
		return doesFit;
	}
	
	/**
	 * Fits the item through updateItemPosition, builds its view by type, gives it its own system
	 * window, records it in items and claims its free space. Returns false without claiming space
	 * when there is no fit, when the widget provider is gone or when the type is unknown; the last
	 * two call clearId(0) so savePanelState skips the item. A caller moving an item must free its
	 * space first.
	 */
	private synchronized boolean addItem(PanelItem itemAdded) {
		boolean doesFit = updateItemPosition(itemAdded);
		
		if (!doesFit) {
			return false;
		}

		int type = itemAdded.getType();
		
		View viewAdded = null;
		
		Resources sourceResources = null;
		try {
			DebugLog.info(logTag, "addItem. package: " + itemAdded.getPackageName());
			sourceResources = (itemAdded.getPackageName() != null)? packageManager.getResourcesForApplication(itemAdded.getPackageName()) : null;
		} catch (PackageManager.NameNotFoundException e) {
			DebugLog.error(logTag, e);
		}
		
		// Starts at the stored size; fillers and built-in actions then set the breadth across the
		// bar to the system bar size.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(itemAdded.getWidth(), itemAdded.getHeight());
		
		// item types: 1 and 2 app or shortcut, 3 widget, 4 internal action, 5 dummy
		if (type == 1 || type == 2) {
			viewAdded = new ImageView(this);

			Drawable bitmap = null;
			
			if (itemAdded.getIconUser() != null) {
				bitmap = new BitmapDrawable(sourceResources, itemAdded.getIconUser());
			} else
			if (itemAdded.getIcon() != null) {
				bitmap = new BitmapDrawable(sourceResources, itemAdded.getIcon());
			} else
			if (itemAdded.getIconRes() != 0 && sourceResources != null) {
				bitmap = sourceResources.getDrawable(itemAdded.getIconRes());
			}

			StateListDrawable stateList = new StateListDrawable();
			
			stateList.addState(new int[] { android.R.attr.state_pressed}, tintDrawable(bitmap, 0x4f));
			stateList.addState(new int[] {}, bitmap);

			((ImageView)viewAdded).setImageDrawable(stateList);
			
			viewAdded.setOnClickListener(new LaunchAppClickListener(this, itemAdded));
			viewAdded.setOnLongClickListener(longClickListener);
			viewAdded.setOnTouchListener(touchListener);
		} else
		if (type == 5) {
			viewAdded = new ColorView(this);
			((ColorView)viewAdded).setPatternEnabled(false);
			((ColorView)viewAdded).setColor(itemBackgroundColor);
			viewAdded.setOnLongClickListener(longClickListener);
			viewAdded.setOnTouchListener(touchListener);
			if (itemAdded.getOrientation() == 0 || !hasPhoneUi) {
				params.height = getNavigationBarHeight();
			} else {
				params.width = getNavigationBarWidth();
			}
		} else
		if (type == 3) {
			int widgetId = itemAdded.getWidgetId();
			AppWidgetProviderInfo widgetInfo = appWidgetManager.getAppWidgetInfo(widgetId);
			
			if (widgetInfo == null) {
				DebugLog.warn(logTag, "widget info == null for widgetID: " + widgetId + " removing this item");
				itemAdded.clearId(0);
				Toast.makeText(this, R.string.text_widget_was_removed, Toast.LENGTH_SHORT).show();
				return false;
			}
			
			AppWidgetInfoCopy infoCopy = new AppWidgetInfoCopy(widgetInfo);
			infoCopy.spanX = itemAdded.getWidth();
			infoCopy.spanY = itemAdded.getHeight();
			// A stored scale of 0 or below falls back to 1.15.
			infoCopy.density = (itemAdded.getScale() > 0)? itemAdded.getScale() : 1.15f;

			viewAdded = widgetHost.createView(this, widgetId, infoCopy);
			((AppWidgetHostView)viewAdded).setAppWidget(widgetId, infoCopy);
			int dragLayoutWidth = itemAdded.getWidth();
			int dragLayoutHeight = itemAdded.getHeight();
			
			// Size reported to the widget: 200 x 48 px with scale 1.15 on a density 2 display
			// gives 115 x 27.
			int scaledWidth = (int) (dragLayoutWidth * infoCopy.density / getResources().getDisplayMetrics().density);
			int scaledHeight = (int) (dragLayoutHeight * infoCopy.density / getResources().getDisplayMetrics().density);
			
			((AppWidgetHostView)viewAdded).updateAppWidgetSize(null, scaledWidth, scaledHeight, scaledWidth, scaledHeight);
			
			viewAdded.setOnLongClickListener(longClickListener);
			viewAdded.setOnTouchListener(widgetTouchListener);
			((NavWidgetHostView) viewAdded).setDragEndCallback(dragEndCallback);
			((NavWidgetHostView) viewAdded).setResizeCallback(resizeCallback);
		} else
		if (type == 4) {
			viewAdded = new ImageView(this);

			// internal actions: 1 back, 2 home, 3 recents, 10 volume up, 11 volume down
			switch (itemAdded.getInternalActionId()) {
			case 1:
				viewAdded.setContentDescription("menuback");
				break;
			case 2:
				viewAdded.setContentDescription("menuhome");
				break;
			case 3:
				viewAdded.setContentDescription("menurecents");
				break;
			case 10:
				viewAdded.setContentDescription("volumeup");
				break;
			case 11:
				viewAdded.setContentDescription("volumedown");
				break;
			default:
				DebugLog.error(logTag, "unknown internal action id: " + itemAdded.getInternalActionId());
			}
			
			if (itemAdded.getOrientation() == 0 || !hasPhoneUi) {
				params.height = getNavigationBarHeight();
			} else {
				params.width = getNavigationBarWidth();
			}

			Drawable bitmap = null;
			
			if (itemAdded.getIconUser() != null) {
				bitmap = new BitmapDrawable(sourceResources, itemAdded.getIconUser());
			} else
			if (itemAdded.getIcon() != null) {
				bitmap = new BitmapDrawable(getResources(), itemAdded.getIcon());
			}
			
			StateListDrawable stateList = new StateListDrawable();
			stateList.addState(new int[] { android.R.attr.state_pressed}, tintDrawable(bitmap, 0x4f));
			stateList.addState(new int[] {}, bitmap);

			((ImageView)viewAdded).setImageDrawable(stateList);
			
			// Navigation actions share the apps' long-click and touch listeners; the volume
			// actions get their own long-click, click and touch listeners instead.
			switch (itemAdded.getInternalActionId()) {
			case 1:
			case 2:
			case 3:
				viewAdded.setOnClickListener(new ViewClickDelegate(this));
				viewAdded.setOnLongClickListener(longClickListener);
				viewAdded.setOnTouchListener(touchListener);
				break;
			case 10:
			case 11:
				viewAdded.setOnLongClickListener(new NavBarLongClickListener(this));
				viewAdded.setOnClickListener(new ConditionalPanelClickListener(this));
				viewAdded.setOnTouchListener(new ButtonTouchListener(this));
				break;
			default:
				DebugLog.error(logTag, "unknown internal action id: " + itemAdded.getInternalActionId());
			}
		} else {
			DebugLog.warn(logTag, "invalid type: " + type + " removing this item");
			itemAdded.clearId(0);
			return false;
		}
		
		viewAdded.setBackgroundColor(itemBackgroundColor);
		
		viewAdded.setLayoutParams(params);
		viewAdded.setPadding(0, 1, 0, 1); // borders of one pixel
		// startDrag copies this drawing cache into the drag image.
		viewAdded.setDrawingCacheEnabled(true);
		// The view id equals the item id, the key the touch handlers use to look the item up.
		viewAdded.setId(itemAdded.getId());
		
		itemAdded.setView(viewAdded);
		
		int xWindow, yWindow;
		
		// Horizontal bar: x is the item's start and y is yPos minus the item height, measured from
		// the bottom edge; vertical bar: x is xPos minus the item width, measured from the right
		// edge, and y is the start.
		if (itemAdded.getOrientation() == 0 || !hasPhoneUi) {
			xWindow = itemAdded.getXPos();
			yWindow = itemAdded.getYPos() - params.height;
		} else {
			xWindow = itemAdded.getXPos() - params.width;
			yWindow = itemAdded.getYPos();
		}

		WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(
				params.width,
				params.height,

				xWindow,
				yWindow,

				WindowManager.LayoutParams.TYPE_SYSTEM_ERROR, 
				WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
				| WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
				| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
				PixelFormat.TRANSLUCENT);
		
		if (itemAdded.getOrientation() != 0 && hasPhoneUi) {
			layoutParams.gravity = Gravity.RIGHT | Gravity.TOP;
		} else {
			layoutParams.gravity = Gravity.LEFT | Gravity.BOTTOM;
		}

		if (type == 3) {
			((NavWidgetHostView) viewAdded).setWindowManager(windowManager);
			((NavWidgetHostView) viewAdded).setWindowParams(layoutParams);
			((NavWidgetHostView) viewAdded).setPosX(itemAdded.getXPos());
			((NavWidgetHostView) viewAdded).setPosY(itemAdded.getYPos());
		}

		itemAdded.setLayoutParams(layoutParams);

		// Recorded and its space claimed only after every early return, so a refused item leaves
		// no entry in items or freeSpaces.
		items.put(itemAdded.getId(), itemAdded);
		
		updateFreeSpaces(true, itemAdded);
		
		DebugLog.info(logTag, "add view: " + layoutParams.width + " " + layoutParams.height + " at " + layoutParams.x + " " + layoutParams.y);
		windowManager.addView(itemAdded.getView(), itemAdded.getLayoutParams());
		
		// The dim and drag windows are removed and added again after the new item window, so they
		// come after every item window in add order; the overlay is rebuilt with the current alpha
		// and the drag layout re-inflated, so dummyImage must be looked up again.
		try {
			windowManager.removeView(dimView);
			
			dimView = new ColorView(this);
			dimView.setPatternEnabled(false);
			dimView.setAlpha(dimmed? 1.0f - alphaDim : 1.0f - alphaUndim);
		} catch (Exception e) {
			DebugLog.warn(logTag, "error removing view: " + dimView);
			DebugLog.warn(logTag, e);
		}
		
		windowManager.addView(dimView, dimParams);
		
		try {
			windowManager.removeView(panelLayout);
		} catch (Exception e) {
			DebugLog.warn(logTag, "error removing view: " + panelLayout);
			DebugLog.warn(logTag, e);
		}
		
		panelLayout = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.panelitem_dummy, null);
		
	    dummyImage = (ImageView) panelLayout.findViewById(R.id.dummyImage);

	    panelLayout.setVisibility(View.INVISIBLE);

	    windowManager.addView(panelLayout, panelParams);
	    
		// On API 16 and below the zero-sized listener window is re-added the same way.
		if (android.os.Build.VERSION.SDK_INT <= 16) {
			try {
				windowManager.removeView(dummyLayout);
			} catch (Exception e) {
				DebugLog.warn(logTag, "error removing view: " + dummyLayout);
				DebugLog.warn(logTag, e);
			}
			
			windowManager.addView(dummyLayout, dummyParams);
		}

		return true;
	}
	
	/**
	 * Saves before resetting, so the stored item set becomes empty; both free-space maps then go
	 * back to one full-length run.
	 */
	private synchronized void removeAllItems() {
		Integer[] itemKeys = (Integer[]) items.keySet().toArray(new Integer[0]);
		
		for (int itemKey : itemKeys) {
			removeItem(itemKey);
		}

		savePanelState();
		
		resetFreeSpaces();
	}
	
	/**
	 * Removes the window, returns the item's space to the map and deletes a widget's host id; the
	 * id must be a key in items, and nothing is saved here.
	 */
	synchronized void removeItem(int id) {
		PanelItem itemRemoved = (PanelItem) items.get(id);
		
		try {
			windowManager.removeView(itemRemoved.getView());
		} catch (Exception e) {
			DebugLog.warn(logTag, "error removing view: " + itemRemoved.getView());
			DebugLog.warn(logTag, e);
		}
		
		updateFreeSpaces(false, itemRemoved);

		if (itemRemoved.getType() == 3 && itemRemoved.getWidgetId() > 0) {
			widgetHost.deleteAppWidgetId(itemRemoved.getWidgetId());
		}
		
		items.remove(id);
	}
	
	/**
	 * Shows an item only when it belongs to the current orientation and that orientation's active
	 * panel and keyguardLocked is false; all other item windows stay added but invisible.
	 */
	final void updateItemVisibility() {
		int orientationIndex = getOrientationIndex();
		int panelIndex = (Integer) panelIndices.get(orientationIndex);

		for (Object obj : items.values()) {
			PanelItem item = (PanelItem) obj;
			
			if (item.getOrientation() == orientationIndex && item.getPanelIndex() == panelIndex && !keyguardLocked) {
				item.getView().setVisibility(View.VISIBLE);
			} else {
				item.getView().setVisibility(View.INVISIBLE);
			}
		}
	}
	
	/**
	 * Drops any dialog, drag and highlight, then switches visibility to the new orientation and
	 * recomputes the shared window params. Visible widgets, which now belong to the new
	 * orientation, are re-added through addItem once their space is freed, which rebuilds their
	 * host views at the current size. Putting an existing key back into items is not a structural
	 * change, so the loop over items.values() continues.
	 */
	final synchronized void handleOrientationChange() {
		if (deleteDialog != null) {
			deleteDialog.cancel();
		}
		
		cancelDrag(false);

		cancelHighlight();
		
		updateItemVisibility();
		
		updateWindowParams();
		
		for (Object obj : items.values()) {
			PanelItem item = (PanelItem) obj;
			
			if (item.getType() == 3 && item.getView().getVisibility() == View.VISIBLE) {
				try {
					windowManager.removeView(item.getView());
				} catch (Exception e) {
					DebugLog.warn(logTag, "error removing view: " + item.getView() + " in handleOrientationChange()");
					DebugLog.warn(logTag, e);
				}
				
				updateFreeSpaces(false, item);
				
				addItem(item);
			}
		}

		windowManager.updateViewLayout(panelLayout, panelParams);
		windowManager.updateViewLayout(dimView, dimParams);
	}
	
	/**
	 * Configuration orientation minus one: portrait (1) gives 0 and landscape (2) gives 1.
	 */
	private int getOrientationIndex() {
		return getResources().getConfiguration().orientation - 1;
	}
	
	private void removeViewSafely(View view) {
		try {
			windowManager.removeView(view);
		} catch (Exception e) {
			DebugLog.warn(logTag, "error removing view: " + view);
			DebugLog.warn(logTag, e);
		}
	}
	
	/**
	 * Shared touch handler for item views. While a widget animates, only ACTION_OUTSIDE is
	 * processed and every other event just ends the highlight. Down, move and up undim the bar and
	 * restart its fade; the method returns false in every path, so the event is never consumed
	 * here.
	 */
	protected final synchronized boolean onDragTouch(View v, MotionEvent event) {
		if (!animating || event.getAction() == MotionEvent.ACTION_OUTSIDE) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN: {
				dragStartX = event.getX();
				dragStartY = event.getY();
				DebugLog.info(logTag, "drag start: " + dragStartX + " " + dragStartY);
				
				undim(false);
				
				break;
			} 
			case MotionEvent.ACTION_UP: {
				if (dragging) {
					longPressTimer.cancelTask();
					
					deleteTarget.setVisibility(View.INVISIBLE);
					
					// On release, the distance from the bar decides: on a horizontal bar delta is
					// dragParams.y minus the vertical movement, so with y = -48 a lift of 100 px
					// gives 52 > 0 and opens the delete dialog, while a lift of 30 gives -18 and
					// moves the item along the bar.
					float deltaX = event.getX() - dragStartX;
					float deltaY = event.getY() - dragStartY;
					
					float delta;
					
					if (isPhoneLayout(this)) {
						delta = dragParams.y - deltaY;
					} else {
						delta = dragParams.x - deltaX;
					}
					
					DebugLog.info(logTag, "drag end: " + event.getX() + " " + event.getY()
							+ " deltaX/Y: " + deltaX + " " + deltaY
							+ " dragParams: " + dragParams.x + " " + dragParams.y
							+ " delta: " + delta);

					if (delta <= 0) {
						PanelItem item = (PanelItem)items.get(v.getId());
						
						int lastXPos = item.getXPos();
						int lastYPos =  item.getYPos();
						
						// The item's space is freed before updateItemPosition so it can land on or
						// overlap its old place; on failure the old position and claim are
						// restored.
						updateFreeSpaces(false, item);
						
						if (isPhoneLayout(this)) {
							item.setXPos((int) (deltaX + dragParams.x));
						} else {
							item.setYPos((int) (dragParams.y + deltaY));
						}
						
						if (!updateItemPosition(item)) {
							item.setXPos(lastXPos);
							item.setYPos(lastYPos);
							updateFreeSpaces(true, item);
							cancelDrag(false);
						} else {
							updateFreeSpaces(true, item);
							
							if (isPhoneLayout(this)) {
								dragParams.x = ((PanelItem) items.get(v.getId())).getXPos();
							} else {
								dragParams.y = ((PanelItem) items.get(v.getId())).getYPos();
							}

							int id = v.getId();

							// The item's window params get the new coordinate along the bar and
							// the breadth offset set back to minus the bar size before the window
							// layout is updated.
							WindowManager.LayoutParams dragParams = ((PanelItem) items.get(id)).getLayoutParams();
							
							if (isPhoneLayout(this)) {
								dragParams.y = -getNavigationBarHeight();
							} else {
								dragParams.x = -getNavigationBarWidth();
							}
							
							DebugLog.info(logTag, "paramsDrag: " + this.dragParams.x + " " + this.dragParams.y);
							
							windowManager.updateViewLayout(v, ((PanelItem) items.get(v.getId())).getLayoutParams());

							v.setBackground(backgroundBeforeDrag);
							
							if (v instanceof ColorView) {
								((ColorView)draggedView).setPatternEnabled(false);
							}
							
							v.setVisibility(View.VISIBLE);
							
							handler.postDelayed(new ShowViewRunnable(this, v), 50);
						}
						
						// A widget view is given its final position whether the move succeeded or
						// not.
						if (v instanceof NavWidgetHostView) {
							((NavWidgetHostView)v).setPosX(item.getXPos());
							((NavWidgetHostView)v).setPosY(item.getYPos());
						}
					} else {
						int id = v.getId();
						PanelItem item = (PanelItem) items.get(id);

						String itemName;
						// Widgets are named by their provider label, other items by their stored
						// name; without a name the dialog shows only its title.
						if (item.getType() == 3) {
							AppWidgetProviderInfo widgetInfo = appWidgetManager.getAppWidgetInfo(item.getWidgetId());
							itemName = widgetInfo.label;
						} else {
							itemName = item.getName();
						}
						
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder.setTitle(R.string.title_delete_item);
						
						if (itemName != null) {
							builder.setMessage(getString(R.string.text_do_you_really_want_to_remove) + " \"" + itemName + "\"?");
						}
						
						builder.setPositiveButton(android.R.string.ok, new DialogItemClickListener(this, id));
						builder.setNegativeButton(android.R.string.cancel, new DialogCancelClickListener(this));
						builder.setOnCancelListener(new DialogCancelListener(this));
						
						deleteDialog = builder.create();
						// A Service has no activity window, so the dialog gets a system alert
						// window type before it is shown.
						deleteDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
						deleteDialog.show();
						
						panelLayout.setVisibility(View.INVISIBLE);
						
						cancelDrag(false);
					}
				} else {
					// cancel long press
					v.cancelLongPress();
				}

				// A release always ends both drag and move state, whichever branch ran.
				dragging = false;
				moving = false;
				
				undim(false);

				break;
			}
			case MotionEvent.ACTION_MOVE:
				if (dragging) {
					// Keeps pushing back the task that startDrag posted for 3000 ms while the
					// finger moves.
					longPressTimer.repost();

					float deltaX = event.getX() - dragStartX;
					float deltaY = event.getY() - dragStartY;
					
					if (isPhoneLayout(this)) {
						// Drag image position in panel coordinates: screen height 1920,
						// dragParams.y -48 and bar height 48 give 1920 + 48 - 96 = 1872, plus the
						// vertical movement.
						setDummyPosition(dragParams.x + deltaX, getScreenHeight(this) - dragParams.y - 2 * getNavigationBarHeight() + deltaY);
					} else {
						setDummyPosition(getScreenWidth(this) - dragParams.x - 2 * getNavigationBarWidth() + deltaX, dragParams.y + deltaY);
					}
				} else {
					float x = Math.abs(event.getX() - dragStartX);
					float y = Math.abs(event.getY() - dragStartY);
					
					// Before a drag starts, moving past the touch slop cancels the pending long
					// press, so sliding a finger across the bar does not start a drag.
					if (x > touchSlop || y > touchSlop) {
						// cancel long press
						v.cancelLongPress();
					}
				}

				undim(false);

				break;
				
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_OUTSIDE: {
				cancelDrag(false);
				
				break;
				}
			}
		} else {
			cancelHighlight();
		}
		
		return false;
	}
	
	/**
	 * Ends any earlier drag and highlight, copies the view's drawing cache into the drag image at
	 * the item's place, hides the real view and its background, shows the delete target and posts
	 * CancelLongPressRunnable after 3000 ms. The view id must be a key in items.
	 */
	synchronized void startDrag(View view) {
		cancelDrag(false);

		cancelHighlight();

		
		dragging = true;
		dragParams = ((PanelItem) items.get(view.getId())).getLayoutParams();
		draggedView = view;
		
		backgroundBeforeDrag = draggedView.getBackground();
		// Fillers keep their background; their ColorView pattern is switched on instead to mark
		// the drag.
		if (((PanelItem)items.get(view.getId())).getType() != 5) {
			draggedView.setBackground(null);
		}
		
		if (draggedView instanceof ColorView) {
			((ColorView)draggedView).setPatternEnabled(true);
		}

		// image and color views keep the touch-down position
		if (!(draggedView instanceof ImageView) && !(draggedView instanceof ColorView)) {
			if (draggedView instanceof NavWidgetHostView) {
				dragStartX = (int) ((NavWidgetHostView)draggedView).getDownX();
				dragStartY = (int) ((NavWidgetHostView)draggedView).getDownY();
			} else {
				DebugLog.error(logTag, "startDrag. wrong view type");
				dragStartX = dragStartY = 0f;
			}
		}
		
		DebugLog.info(logTag, "startDrag. start paramsDrag: " + dragParams.x + " " + dragParams.y);
		
		// Cleared before the snapshot so the drag image shows the normal state, not the pressed
		// one.
		draggedView.setPressed(false);
		
		dummyImage.setImageBitmap(draggedView.getDrawingCache());

		if (isPhoneLayout(this)) {
			// Same mapping as ACTION_MOVE with no movement yet, so the drag image starts over the
			// item.
			setDummyPosition(dragParams.x, getScreenHeight(this) - dragParams.y - 2 * getNavigationBarHeight());
		} else {
			setDummyPosition(getScreenWidth(this) - dragParams.x - 2 * getNavigationBarWidth(), dragParams.y);
		}
		
		panelLayout.setVisibility(View.VISIBLE);
		
		longPressTimer.postTask(new CancelLongPressRunnable(this), 3000);
		
		if (draggedView != null) {
			draggedView.setVisibility(View.INVISIBLE);
		}
		
		deleteTarget.setVisibility(View.VISIBLE);
	}

	/**
	 * Restores the dragged view's background, pattern and visibility and hides the drag image;
	 * with animateBack it then passes the view to animateToSlot. All pending callbacks on handler
	 * are dropped, including any delayed view reveal. With no drag running, only the timer and the
	 * delete target are reset.
	 */
	synchronized void cancelDrag(boolean animateBack) {
		longPressTimer.cancelTask();
		deleteTarget.setVisibility(View.INVISIBLE);
		
		if (dragging && draggedView != null) {
			final View lastDraggedView = draggedView;
			
			handler.removeCallbacksAndMessages(null);
			draggedView.setBackground(backgroundBeforeDrag);
			if (draggedView instanceof ColorView) {
				(((ColorView)draggedView)).setPatternEnabled(false);
			}
			draggedView.setVisibility(View.VISIBLE);
			panelLayout.setVisibility(View.INVISIBLE);
			
			dragging = false;

			if (animateBack) {
				animateToSlot(lastDraggedView);
				
			}
		}
	}
	
	/**
	 * Ends a widget highlight started by animateToSlot and reports whether one existed; endDrag
	 * gets false only for ROTATION_90 with phone UI.
	 */
	public final synchronized boolean cancelHighlight() {
		boolean doHighlightChanged = false;
		if (highlightedView != null) {
			if (highlightedView instanceof NavWidgetHostView) {
				boolean keep = lastRotation == Surface.ROTATION_90 && hasPhoneUi ;

				((NavWidgetHostView)highlightedView).endDrag(!keep);
			}

			highlightedView = null;
			doHighlightChanged = true;
		}
		
		return doHighlightChanged;
	}
	
	/**
	 * For a widget while nothing animates, measures the span it could take, from the start of a
	 * free run ending at its start to the end of a free run starting at its end. It then frees its
	 * space and starts the widget's own animation with beginDrag; free runs {50: 50} and {200:
	 * 100} around a widget at 100 of length 100 give a span from 50 to 300. animating is not
	 * cleared in this class.
	 */
	synchronized void animateToSlot(View view) {
		if (view instanceof NavWidgetHostView && !animating) {

			PanelItem item = (PanelItem) items.get(view.getId());

			TreeMap map = (TreeMap) freeSpaces.get(item.getOrientation());
			
			int startCoord, itemSize;

			if (isPhoneLayout(this)) {
				startCoord = item.getXPos();
				itemSize = item.getWidth();
			} else {
				startCoord = item.getYPos();
				itemSize = item.getHeight();
			}
			
			Integer firstKey = (Integer)map.floorKey(startCoord);
			
			if (firstKey != null && firstKey + ((Integer)map.get(firstKey)) >= startCoord) {
				if (firstKey + ((Integer)map.get(firstKey)) > startCoord) {
					DebugLog.error(logTag, "getLowerExtensionCoordinate: overlap in free spaces: " + firstKey + " with size " + map.get(firstKey) + " startCoord=" + startCoord
							+ " itemSize=" + itemSize);
				}
				startCoord = firstKey;
			}
			
			int endCoord = getUpperExtensionCoordinate(item);

			int centerCoord, targetSize;
			
			if (isPhoneLayout(this)) {
				targetSize = getNavigationBarHeight();
				centerCoord = targetSize / 2;
			} else {
				centerCoord = getNavigationBarWidth();
				targetSize = centerCoord / 2;
			}

			updateFreeSpaces(false, item);
			
			highlightedView = view;
			animating = true;
			
			((NavWidgetHostView)view).beginDrag(startCoord, endCoord + 1, centerCoord, targetSize);
		}
	}

	/**
	 * Moves only the image inside the full-screen drag window; the window itself stays where it
	 * is.
	 */
	private void setDummyPosition(float x, float y) {
		dummyImage.setX(x);
		dummyImage.setY(y);
	}
	
	/**
	 * Uses inKeyguardRestrictedInputMode, which is true while the lock screen restricts input.
	 */
	final boolean isKeyguardLocked() {
		return ((KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE)).inKeyguardRestrictedInputMode();
	}
	
	/**
	 * Listens for screen on and off, dreaming and user present; the flag is only initialised here,
	 * and item visibility follows at the next updateItemVisibility call.
	 */
	private void registerScreenReceiver() {
		this.screenReceiver = new ScreenStateReceiver(this);
        IntentFilter screenFilter = new IntentFilter();
        screenFilter.addAction(Intent.ACTION_SCREEN_ON);
        screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
        
        screenFilter.addAction(Intent.ACTION_DREAMING_STARTED);
        screenFilter.addAction(Intent.ACTION_DREAMING_STOPPED);
        
        screenFilter.addAction(Intent.ACTION_USER_PRESENT);
        
        this.registerReceiver(screenReceiver, screenFilter);
   
        keyguardLocked = isKeyguardLocked();
	}
	
	/**
	 * Clearing the flag stops items from staying hidden once the option is off; a receiver that
	 * was never registered is ignored.
	 */
	private void unregisterScreenReceiver() {
        try {
        	unregisterReceiver(screenReceiver);
        } catch (IllegalArgumentException e) { // screenReceiver not registered
        }
        
        keyguardLocked = false;

	}
}
