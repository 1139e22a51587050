package com.torlatra.nuvuefree.plex;

/**
 * Player commands; toString gives the command sent in /player/playback/{command}. UNKNOWN is never sent.
 */
public enum PlaybackTarget {
    UNKNOWN(null),
    PLAY("play"),
    PAUSE("pause"),
    STOP("stop"),
    SKIP_PREV("skipPrevious"),
    SKIP_NEXT("skipNext"),
    STEP_BACK("stepBack"),
    STEP_FORWARD("stepForward"),
    BIG_STEP_BACK("bigStepBack"),
    BIG_STEP_FORWARD("bigStepForward");

    private final String command;

    PlaybackTarget(String command) {
        this.command = command;
    }

    @Override
    public String toString() {
        // Null for UNKNOWN; putting it into a path would produce the text "null", so it must never
        // reach the URL.
        return command;
    }
}
