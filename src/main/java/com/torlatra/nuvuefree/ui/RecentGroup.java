/*
 * Date buckets for recent items, today through older, plus unknown.
 */
package com.torlatra.nuvuefree.ui;

public enum RecentGroup {
    UNKNOWN,
    TODAY,
    YESTERDAY,
    THIS_WEEK,
    LAST_WEEK,
    OLDER
}
