// Stand-in for the AR engine SDK (not served): a 4x4 float matrix.
package com.vuforia;

public class Matrix44F {
    private float[] data = new float[16];

    public float[] getData() {
        return data;
    }

    public void setData(float[] data) {
        this.data = data.clone();
    }
}
