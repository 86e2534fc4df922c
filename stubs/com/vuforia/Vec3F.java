// Stand-in for the AR engine SDK (not served): a vector of 3 floats.
package com.vuforia;

/**
 * This stub has no setData, which the SDK's Vec3F has.
 */
public class Vec3F {
    private final float[] data;

    public Vec3F(float x, float y, float z) {
        data = new float[]{x, y, z};
    }

    public float[] getData() {
        return data;
    }
}
