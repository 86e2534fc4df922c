/*
 * Returns a new ObjectTrackerHandler on each call, as the VuforiaTrackerBase implementation.
 */
package com.ar.obritor.tracking;

import com.galtelix.roar.vuforia.VuforiaTrackerBase;

public class TrackerFactory {

    public static VuforiaTrackerBase createTracker() {
        return new ObjectTrackerHandler();
    }
}
