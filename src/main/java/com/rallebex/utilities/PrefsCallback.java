package com.rallebex.utilities;

/**
 * Told by {@link PrefsLoader} when the preferences are in memory.
 */
public interface PrefsCallback {
    void onPrefsLoaded();

    /**
     * PrefsLoader calls only onPrefsLoaded.
     */
    void onPrefsIdle();
}
