package com.galtelix.roar.vuforia;

import com.vuforia.State;

public interface FrameListener {

    /**
     * Called for each frame with the Vuforia State, an int and a float array.
     */
    void onFrameReceived(State state, int i, float[] mtx);
}
