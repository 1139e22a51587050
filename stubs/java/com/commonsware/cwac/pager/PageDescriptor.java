/* Stands in for CWAC-Pager's PageDescriptor (not served): a page's fragment tag and title. */
package com.commonsware.cwac.pager;

import android.os.Parcelable;

public interface PageDescriptor extends Parcelable {
    String getFragmentTag();

    String getTitle();
}
