package com.torlatra.nuvuefree.cache;

import java.util.Locale;

/**
 * Sharing direction with a friend: OWN I share with them, THEIRS they share with me, BOTH or NONE.
 */
public enum OwnershipFilter {
    UNKNOWN,
    NONE,
    OWN,
    THEIRS,
    BOTH;

    /**
     * Locale.US keeps the lowercase name the same whatever the device locale is.
     */
    @Override
    public String toString() {
        return name().toLowerCase(Locale.US);
    }
}
