/*
 * Wraps one IBinder as a Parcelable. writeToParcel writes it with writeStrongBinder, and CREATOR
 * reads it back with readStrongBinder into a new instance, so both sides must keep this single
 * field in the same order.
 */
package com.quararex.app_process;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Carries one binder, such as a service's, across a Binder call as a Parcelable.
 */
public class ParcelableBinder implements Parcelable {
    public static final Creator<ParcelableBinder> CREATOR = new Creator<ParcelableBinder>() {
        @Override
        public ParcelableBinder createFromParcel(Parcel in) {
            // Rebuilds the wrapper around whatever binder reference the parcel holds at this
            // position.
            return new ParcelableBinder(in.readStrongBinder());
        }

        @Override
        public ParcelableBinder[] newArray(int size) {
            return new ParcelableBinder[size];
        }
    };

    private final IBinder binder;

    public ParcelableBinder(IBinder binder) {
        this.binder = binder;
    }

    public IBinder getBinder() {
        return binder;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStrongBinder(binder);
    }
}
