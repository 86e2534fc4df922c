// Stand-in for the AR engine SDK (not served): a planar image target with its size.
package com.vuforia;

public class ImageTarget extends Trackable {
    private final float width;
    private final float height;
    private boolean extendedTracking;

    ImageTarget(int id, String name, float width, float height) {
        super(id, name);
        this.width = width;
        this.height = height;
    }

    private static int getClassType() {
        return 2;
    }

    @Override
    public int getType() {
        return getClassType();
    }

    /**
     * Width, height and a depth of 0, in the units of the data set.
     */
    public Vec3F getSize() {
        return new Vec3F(width, height, 0f);
    }

    /**
     * Keeps the target tracked beyond the view; false if it already is.
     */
    public boolean startExtendedTracking() {
        boolean started = !extendedTracking;
        extendedTracking = true;
        return started;
    }
}
