/* Stands in for Google Play services' ConnectionResult (not served): its success code. */
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
