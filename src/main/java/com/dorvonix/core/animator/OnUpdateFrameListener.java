package com.dorvonix.core.animator;

/**
 * Called each time the animator moves on to a frame.
 */
public interface OnUpdateFrameListener {
    /**
     * Called on the animator thread with the index of the frame just rendered.
     */
    void onUpdateFrame(int indexFrame);
}
