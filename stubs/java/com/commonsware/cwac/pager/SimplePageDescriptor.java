/* Stands in for CWAC-Pager's SimplePageDescriptor (not served): tag and title, parcelled in that order. */
package com.commonsware.cwac.pager;

import android.os.Parcel;

/**
 * Lacks the library's CREATOR field, so Parcel.readParcelable cannot rebuild it.
 */
public class SimplePageDescriptor implements PageDescriptor {
    private final String tag, title;

    public SimplePageDescriptor(String tag, String title) {
        this.tag = tag;
        this.title = title;
    }

    protected SimplePageDescriptor(Parcel in) {
        this(in.readString(), in.readString());
    }

    public String getFragmentTag() {
        return tag;
    }

    public String getTitle() {
        return title;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeString(tag);
        out.writeString(title);
    }
}
