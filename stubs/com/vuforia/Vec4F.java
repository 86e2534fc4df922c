// Stand-in for the AR engine SDK (not served): a vector of 4 floats.
package com.vuforia;

public class Vec4F {
    private float[] data;

    public Vec4F(float x, float y, float z, float w) {
        data = new float[]{x, y, z, w};
    }

    public float[] getData() {
        return data;
    }

    public void setData(float[] data) {
        this.data = data.clone();
    }
}
