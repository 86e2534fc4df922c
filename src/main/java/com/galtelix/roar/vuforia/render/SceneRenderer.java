package com.galtelix.roar.vuforia.render;

import com.galtelix.roar.render.ShaderManager;

/**
 * Contract for drawing a scene's objects; draw receives the current view matrix each frame.
 */
public interface SceneRenderer {

    public void setTrackable(ShaderManager trackable);

    public void setVisible(boolean value);

    public void setMirrored(boolean value);

    public void draw(float[] viewMatrix);

    public void setProjectionMatrix(float[] projectionMatrix);

    public void setModelViewMatrix(float[] modelViewMatrix);

    public void updateTracking(float dx, float dy);

    public void clear();

    void notifyListener();
}
