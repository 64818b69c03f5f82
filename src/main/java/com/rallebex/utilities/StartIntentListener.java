/*
 * On a dialog button click, copies the log at DebugLog.logPath to DebugLog.externalLogPath in 1 KB
 * chunks. It then attaches the copy's file URI as EXTRA_STREAM and starts the given intent.
 */
package com.rallebex.utilities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * OnClickListener which copies the report to external storage and sends the intent with it.
 */
final class StartIntentListener implements DialogInterface.OnClickListener {

    private static final String TAG = StartIntentListener.class.getName();

    private Intent intent;
    private Context context;

    StartIntentListener(Intent intent, Context context) {
        this.intent = intent;
        this.context = context;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        File copy = new File(DebugLog.externalLogPath);
        // A failed copy is only logged; the intent is still sent with the copy's URI, even if the
        // copy is partial or missing.
        try {
            InputStream in = new FileInputStream(DebugLog.logPath);
            OutputStream out = new FileOutputStream(copy);
            byte[] buffer = new byte[1024];
            // Copies until read returns -1 at the end of the file; read returns 0 only for an
            // empty buffer, which this 1024-byte buffer never is.
            for (int count; (count = in.read(buffer)) > 0; )
                out.write(buffer, 0, count);
            in.close();
            out.close();
        }
        catch (IOException e) {
            DebugLog.error(TAG, e);
        }

        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(copy));
        context.startActivity(intent);
    }
}
