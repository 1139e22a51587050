package com.torlatra.nuvuefree.cache;

import java.util.Locale;

/**
 * Kind of media server; toString gives the lowercase name stored in the database and sent out.
 */
public enum ServerType {
    UNKNOWN,
    PLEX,
    MEDIABROWSER;

    @Override
    public String toString() {
        // Locale.US keeps the stored name stable, since a locale-dependent lowercase could change
        // it.
        return name().toLowerCase(Locale.US);
    }
}
