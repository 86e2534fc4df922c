/*
 * Draws a plain RGBA texture on a quad. uploadTexture creates a GL texture from the Texture's
 * pixels with linear filtering and edge clamping, scales the placement by the size ratios and sets
 * status 1. computeMatrix applies translate, scale and rotate to the passed model-view and
 * multiplies by the projection into mvpMatrix.
 */
package com.galtelix.roar.vuforia.renderer;

import android.opengl.Matrix;

import com.galtelix.roar.model.roar.Transform;
import com.galtelix.roar.vuforia.render.texture.Texture;

import java.util.Arrays;

import static android.opengl.GLES20.*;

public class TexturedObject extends PlaneObject {

    private static final String TAG = "TexturedObject";


    public TexturedObject(Transform transform, float width, float height) {
        super(transform, width, height);
    }

    @Override
    public void uploadTexture(Texture texture, float w, float h) {

        // The new name is written into the Texture's id array, and render later reads it at index
        // 0.
        glGenTextures(1, texture.getTextureIds(), 0);
        glBindTexture(GL_TEXTURE_2D, texture.getTextureIds()[0]);

        glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR);
        glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
        glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
        glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);

        glTexImage2D(GL_TEXTURE_2D, 0, GL_RGBA, texture.getWidth(), texture.getHeight(), 0, GL_RGBA, GL_UNSIGNED_BYTE, texture.getPixels());

        // This scaling runs on each upload, so a second status-0 texture on the same object scales
        // the placement again. posZ uses the larger ratio and is floored. For example, 1.3 with w
        // 2 and h 1 gives 2.6, which floors to 2.
        posX *= w;
        posY *= h;
        float max = Math.max(w, h);
        posZ *= max;
        posZ = (float) Math.floor(posZ);
        halfWidth *= w;
        halfHeight *= h;
        // 1: uploaded and ready to draw
        texture.setStatus(1);
    }

    @Override
    public float[] computeMatrix(float[] modelView, float[] projectionMatrix) {
        // modelView is changed in place by the calls below, so a caller's matrix comes back
        // translated, scaled and rotated.
        Arrays.fill(mvpMatrix, 0);

        Matrix.translateM(modelView, 0, posX, posY, posZ);
        Matrix.scaleM(modelView, 0, halfWidth, halfHeight, scale);
        // Each call post-multiplies, so vertices are rotated about Z first, then Y, then X, and
        // are then scaled and translated. rotateM normalises the 0.5 axes.
        Matrix.rotateM(modelView, 0, rotX, 0.5f, 0, 0);
        Matrix.rotateM(modelView, 0, rotY, 0, 0.5f, 0);
        Matrix.rotateM(modelView, 0, rotZ, 0, 0, 0.5f);

        Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, modelView, 0);

        return mvpMatrix;
    }
}
