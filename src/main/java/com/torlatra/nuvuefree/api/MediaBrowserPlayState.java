package com.torlatra.nuvuefree.api;

/**
 * Session play-state commands; toString gives the command sent in Sessions/{id}/Playing/{command}.
 * UNKNOWN is never sent.
 */
public enum MediaBrowserPlayState {
    UNKNOWN(null),
    UNPAUSE("Unpause"),
    PAUSE("Pause"),
    STOP("Stop"),
    PREV_TRACK("PreviousTrack"),
    NEXT_TRACK("NextTrack");

    private final String command;

    MediaBrowserPlayState(String command) {
        this.command = command;
    }

    /**
     * Returns the command word rather than the constant name, and null for UNKNOWN.
     */
    @Override
    public String toString() {
        return command;
    }
}
