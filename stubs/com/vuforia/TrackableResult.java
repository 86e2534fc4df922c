// Stand-in for the AR engine SDK (not served): a target found in a frame, with its pose.
package com.vuforia;

public class TrackableResult {
    private final Trackable trackable;
    private final Matrix34F pose;

    TrackableResult(Trackable trackable, Matrix34F pose) {
        this.trackable = trackable;
        this.pose = pose;
    }

    public Trackable getTrackable() {
        return trackable;
    }

    /**
     * Row-major 3x4 [R|t] of the target in camera space (x right, y down, z into the view).
     */
    public Matrix34F getPose() {
        return pose;
    }
}
