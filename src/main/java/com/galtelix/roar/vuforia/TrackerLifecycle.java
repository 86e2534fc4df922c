package com.galtelix.roar.vuforia;

import com.vuforia.State;

/**
 * Vuforia tracker lifecycle interface.
 *
 */

public interface TrackerLifecycle {

    // Initialize the trackers:
    boolean initTrackers();

    // Load tracker data:
    boolean loadTrackersData();

    // Start the trackers:
    boolean startTrackers();

    // Stop the trackers:
    boolean stopTrackers();

    // Unload tracker data:
    boolean unloadTrackersData();

    //DeInitialize the trackers:
    boolean deinitTrackers();

    // called when the AR initialization is done
    void onInitARDone(VuforiaApplicationException e);

    // called on a Vuforia update
    void onVuforiaUpdate(State state);

}
