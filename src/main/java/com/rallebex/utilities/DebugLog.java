/*
 * Static logging facade that writes each message to the platform log and also queues it as a
 * LogRecord for the LogWriter thread started by init. init must run first: until then queue is
 * null and enqueue drops records. flushToFile waits on lock until flushed is set, then merges the
 * numbered log files into the single report file at logPath. sendBugReport runs a ReportTask on a
 * new thread, and that task uses the report file.
 */
package com.rallebex.utilities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import com.rallebex.customnavbar.demo.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.LogRecord;

public class DebugLog {

    static {
        // static initialize
        initialized = false;

        // disable debugging by default
        debugEnabled = false;

        // initialize lock object
        lock = new Object();
    }

    private static Context context;
    static String reportPath;
    protected static final Object lock;
    protected static SimpleDateFormat dateFormat;
    private static boolean debugEnabled;
    private static LogWriter writer;
    protected static String externalLogPath;
    protected static String logPath;
    protected static BlockingQueue queue;
    private static boolean initialized;
    protected static boolean flushed;

    /**
     * Messages are stored as "tag: message"; an interrupt while putting drops the record silently.
     */
    private static void enqueue(Level level, String tag, String message) {
        try {
            if (queue != null)
                queue.put(new LogRecord(level, tag + ": " + message));
        }
        catch (InterruptedException e) {}
    }

    private static void enqueue(Level level, String tag, Throwable e) {
        enqueue(level, tag, Log.getStackTraceString(e));
    }

    public static void info(String tag, String message) {
        // Info goes to the verbose platform log only in debuggable builds, but is queued either
        // way.
        if (debugEnabled)
            Log.v(tag, message);

        enqueue(Level.INFO, tag, message);
    }

    public static void warn(String tag, String message) {
        Log.w(tag, message);
        enqueue(Level.WARNING, tag, message);
    }

    public static void error(String tag, String message) {
        Log.e(tag, message);
        enqueue(Level.SEVERE, tag, message);
    }

    public static void warn(String tag, Throwable e) {
        Log.w(tag, "", e);
        enqueue(Level.WARNING, tag, e);
    }

    public static void error(String tag, Throwable e) {
        Log.e(tag, "", e);
        enqueue(Level.SEVERE, tag, e);
    }

    static void flushToFile() {
        synchronized (lock) {
            // The loop guards against spurious wakeups; whichever thread sets flushed must notify
            // on lock to release this wait.
            while (!flushed)
                try {
                    lock.wait();
                }
                catch (InterruptedException e) {}
        }

        // Reset so the next call waits again until flushed is set once more.
        flushed = false;

        try {
            OutputStream out = new FileOutputStream(new File(logPath));
            // Copies logPath.1 and then logPath.0 into logPath in that order, overwriting it; a
            // missing part is skipped.
            for (int i = 1; i >= 0; --i)
                try {
                    InputStream in = new FileInputStream(new File(logPath + "." + i));

                    byte[] buffer = new byte[1024];
                    for (int count; (count = in.read(buffer)) > 0; )
                        out.write(buffer, 0, count);

                    in.close();
                }
                catch (FileNotFoundException e) {
                }

            out.close();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void init(Context context) {
        if (!initialized) {

            DebugLog.context = context;

            // The internal log path, the external path and the report URI all use this same
            // resource name.
            reportPath = context.getString(R.string.report_path);

            if (DebugLog.context.getApplicationInfo() != null)
                debugEnabled = (DebugLog.context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;

            logPath = DebugLog.context.getFilesDir() + File.separator + reportPath;
            externalLogPath = DebugLog.context.getExternalCacheDir() + File.separator + reportPath;

            dateFormat = new SimpleDateFormat("MM-dd HH:mm:ss.SSS");

            queue = new LinkedBlockingQueue();
            flushed = false;
            writer = new LogWriter();
            // queue, flushed and the paths are all set before the writer thread starts.
            writer.start();

            initialized = true;
        }
    }

    public static void sendBugReport(Context context, ProgressDialog progressDialog) {
        new Thread(new ReportTask(context, progressDialog)).start();
    }
}
