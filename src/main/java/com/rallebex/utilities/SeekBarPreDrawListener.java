package com.rallebex.utilities;

import android.view.ViewTreeObserver;

/**
 * This listener is fired when the preference view is about to be drawn. It applies the preference's
 * current value once and then unregisters itself
 */
final class SeekBarPreDrawListener implements ViewTreeObserver.OnPreDrawListener {

    /**
     * Parent preference
     */
    private SeekBarPreference preference;

    /**
     * Creates the pre-draw listener
     *
     * @param preference The parent preference
     */
    SeekBarPreDrawListener(SeekBarPreference preference) {
        // The preference's view must be attached by the time onPreDraw runs, since its tree
        // observer is used to unregister.
        this.preference = preference;
    }

    /**
     * Returning true lets the current frame draw; the listener removes itself first so the value
     * is applied only once per registration.
     */
    @Override
    public final boolean onPreDraw() {
        // apply the current value now
        preference.applyValue(preference.value);

        // and disconnect this listener
        preference.view.getViewTreeObserver().removeOnPreDrawListener(this);
        return true;
    }
}
