/*
 * Dialog fragment that lists items from PickerItemsLoader and reports the user's choices to its
 * activity, which must implement OnIntentSelectedListener. onCreateDialog reads the request
 * settings from the arguments, builds the list, and starts loader 0. The loader's result fills the
 * adapter and hides the progress bar. Taps and long presses go to ItemClickListener and
 * ItemLongClickListener, which read the package-visible request fields. A cancel reports
 * RESULT_CANCELED.
 */
package com.rallebex.customnavbar;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.LoaderManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.rallebex.customnavbar.demo.R;

import java.util.List;

public class IntentPickerDialog extends DialogFragment implements LoaderManager.LoaderCallbacks{
	@SuppressWarnings("unused")
	private static final String TAG = IntentPickerDialog.class.getName();

	private String title;
	/**
	 * These fields are package visible so the item click listeners can build and report results
	 * from them.
	 */
	int requestCode;
	Intent baseIntent;
	IntentPickerAdapter adapter;
	private AdapterView.OnItemClickListener itemClickListener = new ItemClickListener(this);
	private AdapterView.OnItemLongClickListener itemLongClickListener = new ItemLongClickListener(this);

	boolean closeOnClick;

	OnIntentSelectedListener listener;

	private Context context;
	private LayoutInflater inflater;

	private RelativeLayout root;
	private ListView listView;
	private ProgressBar progressBar;

	private List items;

	/**
	 * Keeps the loaded list for the icon lookups and hides the spinner once items arrive.
	 */
	@Override
	public void onLoadFinished(Loader loader, Object list) {
		items = (List)list;
		adapter.replaceItems(items);
		if (progressBar != null) {
			progressBar.setVisibility(View.GONE);
		}
	}

	/**
	 * Items are matched by their panel item id, not their list index; unknown ids are ignored.
	 */
	public final void setItemIcon(int itemId, Drawable icon) {
		// Does nothing before the first load; only the first item with a matching id is changed.
		if (adapter != null && items != null) {
			for (Object item : items) {
				if (((PickerItem)item).itemId == itemId) {
					((PickerItem)item).icon = icon;
					adapter.notifyDataSetChanged();
					return;
				}
			}
		}
	}

	/**
	 * Returns the first matching item's fallbackIcon. Returns null before loading or when no id
	 * matches.
	 */
	public final Drawable getItemIcon(int itemId) {
		if (adapter != null && items != null) {
			for (Object item : items) {
				if (((PickerItem)item).itemId == itemId) {
					return ((PickerItem)item).fallbackIcon;
				}
			}
		}
		
		return null;
	}

	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        
        try {
        	// Fails early, with a clearer message, when the activity cannot receive results.
        	listener = (OnIntentSelectedListener)activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                  + " doesn't implement OnIntentSelectedListener");
        }
    }
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstaceState) {
		Bundle args;
		
		context = this.getActivity();

		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		args = getArguments();

		// Without arguments, the picker lists MAIN intents in the default category, uses the
		// generic choose title, and uses request code -1.
		if (args != null) {
			title = args.getString("title");
			requestCode = args.getInt("requestCode");
			baseIntent = args.getParcelable("baseIntent");
			// This key is all lowercase, unlike requestCode and baseIntent.
			closeOnClick = args.getBoolean("closeonclick", false);
		} else {
			title = getActivity().getString(R.string.title_choose);
			requestCode = -1;
			baseIntent = new Intent(Intent.ACTION_MAIN, null);
			baseIntent.addCategory(Intent.CATEGORY_DEFAULT);
			closeOnClick = false;
		}

    	adapter = new IntentPickerAdapter(getActivity());
    	
    	root = (RelativeLayout)inflater.inflate(R.layout.intentpicker, null);
    	listView = (ListView)root.findViewById(R.id.listView);
    	progressBar = (ProgressBar)root.findViewById(R.id.progressBar);

    	listView.setAdapter(adapter);
    	listView.setOnItemClickListener(itemClickListener);
        listView.setOnItemLongClickListener(itemLongClickListener);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder.setTitle(title);
		// A null listener makes Done simply close the dialog.
		builder.setNeutralButton(R.string.label_done, null);
		builder.setView(root);
		
		AlertDialog dialog = builder.create();
		
		// The spinner stays visible until onLoadFinished hides it.
		progressBar.setVisibility(View.VISIBLE);

		// Loader id 0; onCreateLoader builds the loader from baseIntent, so baseIntent must be set
		// before this call.
		getLoaderManager().initLoader(0, null, this);

		return dialog;
	}

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        // On cancel the listener receives a null intent.
        listener.onIntentSelected(requestCode, Activity.RESULT_CANCELED, null);
    }

	@Override
	public Loader onCreateLoader(int id, Bundle loaderArgs) {
		return new PickerItemsLoader(getActivity(), baseIntent);
	}

	@Override
	public void onLoaderReset(Loader loader) {
		// Hands null to the adapter when the loader's data is reset.
		adapter.replaceItems(null);
	}
}
