package com.rallebex.utilities;

import android.content.DialogInterface;
import android.os.Looper;

/**
 * Ends the loop of the thread that showed the dialog once the dialog is gone.
 */
final class QuitLooperListener implements DialogInterface.OnDismissListener {

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The dismiss listener runs on the dialog's thread, so this quits that thread's loop.
        Looper.myLooper().quit();
    }
}
