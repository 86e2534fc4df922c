// Stand-in for the AR engine SDK (not served): a 3x4 float matrix, row-major.
package com.vuforia;

public class Matrix34F {
    private float[] data = new float[12];

    public float[] getData() {
        return data;
    }

    public void setData(float[] data) {
        this.data = data.clone();
    }
}
