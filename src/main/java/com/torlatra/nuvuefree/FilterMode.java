/*
 * Two values compared against DisplayHelper.cacheMode when choosing recipient defaults.
 */
package com.torlatra.nuvuefree;

public enum FilterMode
{
    FULL,
    SHARED_ONLY
}
