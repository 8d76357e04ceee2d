/*
 * Lets an Android Pair of two Parcelables travel through a Parcel: writeToParcel writes first then
 * second with writeValue, and CREATOR reads them back in that order.
 */
package com.ixreto.keyboard;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Pair;

public class ParcelablePair<F extends Parcelable, S extends Parcelable> extends Pair<F, S> implements Parcelable {

    public ParcelablePair(F first, S second) {
        super(first, second);
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public ParcelablePair createFromParcel(Parcel source) {
            // Reads must match the write order; this class's loader is used to rebuild the stored
            // Parcelable types.
            Parcelable first = (Parcelable) source.readValue(ParcelablePair.class.getClassLoader());
            Parcelable second = (Parcelable) source.readValue(ParcelablePair.class.getClassLoader());
            return new ParcelablePair<>(first, second);
        }

        @Override
        public ParcelablePair[] newArray(int size) {
            return new ParcelablePair[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(this.first);
        dest.writeValue(this.second);
    }

}
