/*
 * Wraps one binder as a Parcelable, so it can travel inside a Bundle. writeToParcel writes only
 * the strong binder and CREATOR reads it back in that same order. The test's provider mode
 * installed with true hands the library its binder in this form.
 */
package com.iflytek.xiri3.open;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * The Parcelable form of a binder, for a bundle that cannot hold a binder itself.
 */
public class BinderWrapper implements Parcelable {

    private final IBinder mBinder;

    public BinderWrapper(IBinder binder) {
        mBinder = binder;
    }

    @Override
    public int describeContents() {
        // The parcel holds a binder and no file descriptor, so there are no special contents to
        // report.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStrongBinder(mBinder);
    }

    public static final Creator<BinderWrapper> CREATOR = new Creator<BinderWrapper>() {
        @Override
        public BinderWrapper createFromParcel(Parcel in) {
            return new BinderWrapper(in.readStrongBinder());
        }

        @Override
        public BinderWrapper[] newArray(int size) {
            return new BinderWrapper[size];
        }
    };
}
