/*
 * A textured quad that, when created with flip set, overwrites the upper-left 3x3 of the
 * model-view before TexturedObject applies its transform. The new block maps X to -Y, Y to -X and
 * Z to -Z. The overwrite is skipped once render has been called with flip true, because render
 * stores its argument for the following computeMatrix call.
 */
package com.galtelix.roar.vuforia.renderer;

import com.galtelix.roar.model.roar.Transform;

public class MirroredObject extends PlainTexturedObject {

    private static final String TAG = "MirroredObject";

    private boolean flipEnabled;
    private boolean flipped;

    public MirroredObject(Transform transform, float width, float height, boolean flip) {
        super(transform, width, height);
        this.flipEnabled = flip;
    }

    @Override
    public void render(boolean flip, float[] modelViewProjection) {
        super.render(flip, modelViewProjection);
        // flipped is recorded after drawing, so it only affects the next computeMatrix call and
        // not the frame just drawn.
        flipped = flip;
    }

    @Override
    public float[] computeMatrix(float[] modelView, float[] projectionMatrix) {
        if (!flipped && flipEnabled) {
            modelView[0] = 0;
            modelView[1] = -1;
            modelView[2] = 0;

            modelView[4] = -1;
            modelView[5] = 0;
            modelView[6] = 0;

            modelView[8] = 0;
            modelView[9] = 0;
            modelView[10] = -1;
        }

        return super.computeMatrix(modelView, projectionMatrix);
    }
}
