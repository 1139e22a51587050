package com.torlatra.nuvuefree.ui;

/**
 * Simple class used to signal to listeners when a view object has changed its size.
 */
public interface SizeChangeListener {
    /**
     * Called when the view that this interface is attached to has changed its allocated area.
     * @param width The new width of the view.
     * @param height The new height of the view.
     */
    void onSizeChanged(int width, int height);
}
