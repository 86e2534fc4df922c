// Stand-in for the AR engine SDK (not served): a named target of a data set.
package com.vuforia;

public abstract class Trackable {
    private final int id;
    private final String name;

    Trackable(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public abstract int getType();
}
