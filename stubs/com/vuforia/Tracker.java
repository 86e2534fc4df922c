// Stand-in for the AR engine SDK (not served): a tracker that runs between start and stop.
package com.vuforia;

public abstract class Tracker {
    private volatile boolean started;

    public boolean start() {
        started = true;
        return true;
    }

    public boolean stop() {
        boolean wasStarted = started;
        started = false;
        return wasStarted;
    }

    boolean isStarted() {
        return started;
    }
}
