package com.rallebex.utilities;

import android.content.Context;

/**
 * Loads the preferences in the background and builds the UI on the main thread afterwards.
 */
public final class StartupCheck implements PrefsCallback {
    private final Context context;
    private final StartupCheckListener listener;
    private final String prefsName;

    public StartupCheck(Context context, StartupCheckListener listener, String prefsName) {
        this.context = context;
        this.listener = listener;
        this.prefsName = prefsName;
    }

    public void start() {
        // Always in the background, so setupUi runs later on the main thread.
        new PrefsLoader(context, this, prefsName).load(true);
    }

    @Override
    public void onPrefsLoaded() {
        listener.setupUi();
    }

    @Override
    public void onPrefsIdle() {
    }
}
