package com.galtelix.roar.vuforia.render;

import com.galtelix.roar.render.ShaderManager;

/**
 * Contract for drawing a scene's objects; draw receives the current projection matrix each
 * frame.
 */
public interface SceneRenderer {

    public void setShaderManager(ShaderManager shaderManager);

    public void setVisible(boolean value);

    public void setMirrored(boolean value);

    public void draw(float[] projection);

    public void setProjectionMatrix(float[] projectionMatrix);

    public void setModelViewMatrix(float[] modelViewMatrix);

    public void updateTracking(float dx, float dy);

    public void clear();

    void notifyListener();
}
