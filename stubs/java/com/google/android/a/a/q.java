/* Stands in for the Play licence library's StrictPolicy (obfuscated q, not served). */
package com.google.android.a.a;

public class q {
}
