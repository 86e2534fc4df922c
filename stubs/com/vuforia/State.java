// Stand-in for the AR engine SDK (not served): what the tracker found in one camera frame.
package com.vuforia;

import java.util.List;

public class State {
    private final List<TrackableResult> results;

    State(List<TrackableResult> results) {
        this.results = results;
    }

    public int getNumTrackableResults() {
        return results.size();
    }

    /**
     * null for an index out of range.
     */
    public TrackableResult getTrackableResult(int index) {
        return index >= 0 && index < results.size() ? results.get(index) : null;
    }
}
