// Stand-in for the AR engine SDK (not served): a built target's name and size, to be added to a
// data set.
package com.vuforia;

public class TrackableSource {
    final String name;
    final float width;
    final float height;

    TrackableSource(String name, float width, float height) {
        this.name = name;
        this.width = width;
        this.height = height;
    }
}
