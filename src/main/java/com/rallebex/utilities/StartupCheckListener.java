package com.rallebex.utilities;

/**
 * Implemented by the activity that {@link StartupCheck} builds up once the startup work is done.
 */
public interface StartupCheckListener {
    void setupUi();

    /**
     * StartupCheck calls only setupUi.
     */
    void closeActivity();
}
