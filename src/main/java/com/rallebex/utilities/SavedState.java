/*
 * Carries the SeekBarPreference value through a Parcel after the superclass state; the Parcel
 * constructor reads in the same order writeToParcel writes.
 */
package com.rallebex.utilities;

import android.os.Parcel;
import android.os.Parcelable;
import android.preference.Preference;

/**
 * Instance state of {@link SeekBarPreference}: its value.
 */
final class SavedState extends Preference.BaseSavedState {

    /**
     * Creator that the framework looks up by this name to rebuild the state from a Parcel.
     */
    public static final Parcelable.Creator CREATOR = new SavedStateCreator();

    int value;

    SavedState(Parcel source) {
        super(source);
        value = source.readInt();
    }

    SavedState(Parcelable superState) {
        super(superState);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(value);
    }
}
