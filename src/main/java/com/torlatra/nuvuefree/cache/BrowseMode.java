package com.torlatra.nuvuefree.cache;

/**
 * Which list is browsed; saved by ordinal, so the order must not change.
 */
public enum BrowseMode {
    /**
     * table() sends UNKNOWN to items_new, the same table as NEW.
     */
    UNKNOWN,
    NEW,
    NEXT,
    NOW_PLAYING
}
