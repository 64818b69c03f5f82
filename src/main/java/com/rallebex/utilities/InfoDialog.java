/*
 * Alert dialog titled with the app name whose message is the version label followed by the
 * installed package's versionName, with an OK button that only closes it.
 */
package com.rallebex.utilities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;

import com.rallebex.customnavbar.demo.R;

/**
 * Shows the app's name and version.
 */
public class InfoDialog extends AlertDialog {

    private static final String TAG = InfoDialog.class.getName();

    public InfoDialog(Context context) {
        super(context);

        String version = "";
        // If the package lookup fails, the error is logged and the version stays empty, so only
        // the label shows.
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        }
        catch (PackageManager.NameNotFoundException e) {
            DebugLog.error(TAG, e);
        }

        setTitle(R.string.app_name);
        setMessage(context.getString(R.string.text_version) + " " + version);
        setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), (DialogInterface.OnClickListener) null);
    }
}
