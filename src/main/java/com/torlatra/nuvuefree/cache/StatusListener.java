/*
 * Callbacks for when an operation starts, finishes or fails.
 */
package com.torlatra.nuvuefree.cache;

public interface StatusListener {
    public void onStarted();
    public void onFinished();
    public void onFailed();
}
