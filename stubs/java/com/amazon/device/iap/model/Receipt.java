/* Stands in for Amazon In-App Purchasing's Receipt (not served); the stand-in issues none. */
package com.amazon.device.iap.model;

public abstract class Receipt {
    public abstract String getSku();

    public abstract boolean isCanceled();
}
