// Stand-in for the m4m GL capture library (not served): an off-screen frame buffer.
package org.m4m.a.a;

import android.opengl.GLES20;

import org.m4m.domain.Resolution;

/**
 * A frame buffer drawing into a texture of a set resolution. Scenes drawn between bind and unbind
 * end up in the texture.
 */
public class b {

    private final a gl;
    private Resolution resolution;
    private int textureId;
    private int frameBufferId;

    public b(a gl) {
        this.gl = gl;
    }

    /**
     * Sets the size, replacing the texture and frame buffer of an earlier size. GL thread only.
     */
    public void a(Resolution resolution) {
        release();
        this.resolution = resolution;
        textureId = gl.createTexture(resolution.width(), resolution.height());
        frameBufferId = gl.createFrameBuffer(textureId);
    }

    public Resolution b() {
        return resolution;
    }

    /**
     * Draws from now on go into the texture, over its whole size. Without a resolution nothing is
     * bound.
     */
    public void c() {
        if (resolution == null) {
            return;
        }
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBufferId);
        GLES20.glViewport(0, 0, resolution.width(), resolution.height());
    }

    /**
     * Draws from now on go to the window again.
     */
    public void d() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    /**
     * The texture holding what was drawn, 0 before a resolution is set.
     */
    public int a() {
        return textureId;
    }

    private void release() {
        if (frameBufferId != 0) {
            gl.deleteFrameBuffer(frameBufferId);
            frameBufferId = 0;
        }
        if (textureId != 0) {
            gl.deleteTexture(textureId);
            textureId = 0;
        }
    }
}
