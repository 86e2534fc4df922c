/*
 * GLSurfaceView subclass whose only addition is a configure step that chooses the GL ES version
 * and the pixel format.
 */
package com.galtelix.roar.ui.views;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;

/**
 * The GL surface the AR view is drawn on, below the scanner layout.
 */
public class CameraSurfaceView extends GLSurfaceView {

    public CameraSurfaceView(Context context) {
        super(context);
    }

    /**
     * Sets up an OpenGL ES 2.0 surface with the given depth and stencil bits; a translucent one has
     * an alpha channel, so what lies behind shows where nothing is drawn.
     */
    public void configure(boolean translucent, int depth, int stencil) {
        // configure must run before a renderer is set, because GLSurfaceView fixes its context
        // version and config chooser at that point.
        setEGLContextClientVersion(2);
        if (translucent) {
            getHolder().setFormat(PixelFormat.TRANSLUCENT);
            setEGLConfigChooser(8, 8, 8, 8, depth, stencil);
        } else {
            // The opaque case uses a 16-bit colour buffer with no alpha.
            setEGLConfigChooser(5, 6, 5, 0, depth, stencil);
        }
    }
}
