package com.elvaria.Back.Tattoos;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Carries no fields: nothing is written and nothing is read, so every instance built from a parcel
 * is a new empty one.
 */
public final class AudioItem implements Parcelable {
    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator() {
        @Override
        public final Object createFromParcel(Parcel in) {
            return new AudioItem((byte) 0);
        }

        @Override
        public final Object[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    private AudioItem() {
    }

    AudioItem(byte b) {
        this();
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
    }
}
