package com.rallebex.utilities;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Reads a preferences file from disk, then tells the callback, either at once on the caller's
 * thread or from a background thread with the callback posted to the main thread.
 */
public final class PrefsLoader implements Runnable {
    private final Context context;
    private final PrefsCallback callback;
    private final String name;
    private Handler handler;
    private boolean loaded;

    public PrefsLoader(Context context, PrefsCallback callback, String name) {
        this.context = context;
        this.callback = callback;
        this.name = name;
    }

    public void load(boolean inBackground) {
        if (inBackground) {
            // Built before the thread starts, so run finds it when posting back.
            handler = new Handler(Looper.getMainLooper());
            new Thread(this).start();
        } else {
            read();
            // Synchronous path: the callback runs before load returns.
            callback.onPrefsLoaded();
        }
    }

    /**
     * Runs twice: first on the background thread to read, then posted on the main thread to call
     * back.
     */
    @Override
    public void run() {
        // Second pass, on the main thread: only the callback is left to do.
        if (loaded) {
            callback.onPrefsLoaded();
        } else {
            read();
            // Set before posting, so the posted run takes the first branch.
            loaded = true;
            handler.post(this);
        }
    }

    private void read() {
        // getAll waits until the file has been read from disk
        context.getSharedPreferences(name, Context.MODE_PRIVATE).getAll();
    }
}
