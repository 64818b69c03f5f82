/*
 * Runs on a worker thread to finish the log file and send it as a bug report by mail. It queues an
 * OFF record, blocks in DebugLog.flushToFile and dismisses the progress dialog. It then either
 * starts a specific compose activity with the report attached through a content URI, or shows a
 * dialog whose OK button hands the intent to StartIntentListener.
 */
package com.rallebex.utilities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;

import com.rallebex.customnavbar.demo.R;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.LogRecord;

final class ReportTask implements Runnable {

    private Context context;
    private ProgressDialog dialog;

    ReportTask(Context context, ProgressDialog dialog) {
        this.context = context;
        this.dialog = dialog;
    }

    @Override
    public final void run() {
        // The thread needs a Looper for the AlertDialog built in the fallback branch.
        Looper.prepare();

        // Queued before the blocking wait, so this record follows everything logged so far.
        DebugLog.queue.add(new LogRecord(Level.OFF, ""));

        DebugLog.flushToFile();

        if (dialog != null)
            dialog.dismiss();

        // checking whether the Gmail compose activity is available to send the
        // report with an attachment
        ComponentName componentName = new ComponentName("com.google.android.gm",
                "com.google.android.gm.ComposeActivityGmail");
        Intent checkIntent = new Intent();
        checkIntent.setComponent(componentName);

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_EMAIL,
                new String[] {context.getString(R.string.dev_email)});
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name) + " "
            + context.getString(R.string.string_bug_report));

        intent.putExtra(Intent.EXTRA_TEXT,
                context.getString(R.string.report_body));

        // The attachment path needs a package manager, a resolvable compose activity and API level
        // 14 or higher; if any check fails, the fallback dialog is shown.
        if ((context.getPackageManager() != null)
                && (context.getPackageManager().queryIntentActivities(checkIntent, PackageManager.MATCH_DEFAULT_ONLY)
                .size() > 0)
                && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)) {
            intent.putExtra(Intent.EXTRA_STREAM, Uri
                    .parse("content://" + FileProviderBase.PACKAGE_NAME + File.separator + DebugLog.reportPath));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            intent.setComponent(componentName);
            context.startActivity(intent);
        }
        else {
            // In this branch the intent has no EXTRA_STREAM and no component set.
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(R.string.message_unable_to_attach_the_report_directly);
            builder.setTitle(R.string.title_confirm_file_copy_to_external_storage);
            builder.setPositiveButton(android.R.string.ok,
                    new StartIntentListener(intent, context));

            builder.setNegativeButton(android.R.string.cancel, null);

            builder.show().setOnDismissListener(new QuitLooperListener());

            // Loops only in the dialog branch so the dialog's callbacks run on this thread; the
            // loop ends when the dialog is dismissed.
            Looper.loop();
        }
    }
}
