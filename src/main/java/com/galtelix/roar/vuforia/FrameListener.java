package com.galtelix.roar.vuforia;

import com.vuforia.State;

public interface FrameListener {

    /**
     * Called for each frame with the Vuforia State, the camera direction and the projection
     * matrix.
     */
    void onFrameReceived(State state, int cameraDirection, float[] projectionMatrix);
}
