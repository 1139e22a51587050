/*
 * Parcelable creator that rebuilds RecentPageDescriptor objects from a Parcel and allocates arrays
 * of them; the two Object-typed overrides delegate to typed helpers.
 */
package com.torlatra.nuvuefree.ui;

import android.os.Parcel;
import android.os.Parcelable;

class RecentPageDescriptorCreator implements Parcelable.Creator {
    public RecentPageDescriptor createDescriptor(Parcel in) {
        return(new RecentPageDescriptor(in));
    }

    public RecentPageDescriptor[] createDescriptors(int size) {
        return(new RecentPageDescriptor[size]);
    }

    @Override
    public Object createFromParcel(Parcel in) {
        return(createDescriptor(in));
    }

    @Override
    public Object[] newArray(int size) {
        return(createDescriptors(size));
    }
}
