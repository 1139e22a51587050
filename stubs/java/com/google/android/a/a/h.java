/*
 * Stands in for the Play licence library's LicenseChecker (obfuscated h, not served). There is no
 * licence server here, so every check is refused as not licensed.
 */
package com.google.android.a.a;

import android.content.Context;

public class h {
    public h(Context context, q policy, String publicKey) {
    }

    /** checkAccess: always calls dontAllow with NOT_LICENSED (0x231). */
    public void a(l callback) {
        callback.b(0x231);
    }

    /** onDestroy: no service is bound, so nothing is released. */
    public void a() {
    }
}
