package com.torlatra.nuvuefree.cache;

import java.util.Locale;

/**
 * Kind of media item. The ordinal indexes R.array.recent_type_titles and recent_type_items, so
 * UNKNOWN stays first and the order must match those arrays.
 */
public enum MediaType {
    UNKNOWN,
    MOVIE,
    EPISODE,
    ALBUM,
    TRACK,
    PHOTO,
    CLIP,
    MIXED;

    @Override
    public String toString() {
        // Locale.US keeps stored names such as "episode" independent of the device locale.
        return name().toLowerCase(Locale.US);
    }
}
