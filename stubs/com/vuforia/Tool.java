// Stand-in for the AR engine SDK (not served): matrix helpers.
package com.vuforia;

public class Tool {

    /**
     * Turns a row-major 3x4 pose into a column-major 4x4 OpenGL model-view matrix.
     */
    public static Matrix44F convertPose2GLMatrix(Matrix34F pose) {
        float[] p = pose.getData();
        float[] m = new float[16];
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 4; col++) {
                m[col * 4 + row] = p[row * 4 + col];
            }
        }
        m[15] = 1;
        Matrix44F result = new Matrix44F();
        result.setData(m);
        return result;
    }
}
