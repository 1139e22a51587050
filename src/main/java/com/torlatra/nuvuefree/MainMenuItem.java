/*
 * Enumeration of seven main-menu constants, one of them UNKNOWN, with no fields or methods.
 */
package com.torlatra.nuvuefree;

enum MainMenuItem {
    UNKNOWN,
    WHATS_NEW,
    WHATS_NEXT,
    WHATS_PLAYING,
    ON_THE_WEB,
    CHANGELOG,
    SETTINGS;
}
