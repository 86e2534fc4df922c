/*
 * A textured quad that adds a rotation about Z after the full model-view-projection product. The
 * angle steps down by one degree on each computeMatrix call.
 */
package com.galtelix.roar.vuforia.renderer;

import android.opengl.Matrix;

import com.galtelix.roar.model.roar.Transform;

public class SpinningObject extends TexturedObject {

    private static final String TAG = "SpinningObject";
    private float angle = 360;

    public SpinningObject(Transform transform, float width, float height) {
        super(transform, width, height);
    }

    @Override
    public float[] computeMatrix(float[] matrix, float[] projectionMatrix) {
        return spin(super.computeMatrix(matrix, projectionMatrix));
    }

    public float[] spin(float[] modelViewProjection) {
        // rotateM normalises the axis, so (0, 0, 0.5) acts as the unit Z axis.
        Matrix.rotateM(modelViewProjection, 0, angle, 0.0f, 0.0f, 0.5f);
        // The angles used run 360, 359 and so on down to 1. At 0 the angle resets to 360, so a
        // full turn takes 360 calls.
        angle--;
        if (angle == 0)
            angle = 360;

        return modelViewProjection;
    }
}
