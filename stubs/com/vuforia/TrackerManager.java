// Stand-in for the AR engine SDK (not served): creates and holds the object tracker.
package com.vuforia;

public class TrackerManager {
    private static final TrackerManager INSTANCE = new TrackerManager();
    private ObjectTracker objectTracker;

    public static TrackerManager getInstance() {
        return INSTANCE;
    }

    /**
     * The tracker of that type, created once; null before the engine init or for an unknown type.
     */
    public Tracker initTracker(int type) {
        if (type != ObjectTracker.getClassType() || !Vuforia.isInitialized()) {
            return null;
        }
        // A second call returns the same tracker here; Vuforia returns null when the tracker is
        // already initialized.
        if (objectTracker == null) {
            objectTracker = new ObjectTracker();
        }
        return objectTracker;
    }

    public Tracker getTracker(int type) {
        return type == ObjectTracker.getClassType() ? objectTracker : null;
    }

    /**
     * Drops the tracker; a running one has to be stopped first.
     */
    public boolean deinitTracker(int type) {
        if (getTracker(type) == null || objectTracker.isStarted()) {
            return false;
        }
        objectTracker = null;
        return true;
    }
}
