/* Stands in for the Play licence library's LicenseCheckerCallback (obfuscated l, not served). */
package com.google.android.a.a;

public interface l {
    /** allow */
    void a(int reason);

    /** dontAllow */
    void b(int reason);

    /** applicationError */
    void c(int errorCode);
}
