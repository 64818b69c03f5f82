/*
 * Rebuilds SavedState objects from a Parcel for the platform's unparceling.
 */
package com.rallebex.utilities;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Simple {@link android.os.Parcelable.Creator} implementation for {@link SavedState}
 */
final class SavedStateCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        return new SavedState(parcel);
    }

    @Override
    public final Object[] newArray(int i) {
        // Returns an array of i null slots.
        return new SavedState[i];
    }
}
