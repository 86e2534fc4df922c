/*
 * Per-frame camera stage of the AR renderer. initRendering creates the video background texture
 * for each new GL context and hands it to the engine. configureVideoBackground stores the context
 * and, when active, computes a screen-covering viewport and a matching projection. render refits
 * while renderBackground is set, opens the engine frame, draws the camera image as a full-viewport
 * quad, then passes state and projection to the FrameListener. renderBackground is volatile, so a
 * change made on another thread is seen by the next render.
 */
package com.galtelix.roar.vuforia;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.DisplayMetrics;

import com.galtelix.roar.render.ShaderManager;
import com.vuforia.CameraDevice;
import com.vuforia.Renderer;
import com.vuforia.State;
import com.vuforia.VideoMode;

import java.nio.Buffer;

import static com.galtelix.roar.vuforia.renderer.SceneObject.toFloatBuffer;

/**
 * Draws the camera video background, fitted to cover the screen, and keeps the projection of the
 * scene from the near and far planes. Each render opens the engine's frame and hands its state to
 * the FrameListener, which closes it.
 */
public class CameraHandler {
    /**
     * Vertical field of view of the projection, in degrees, as a phone's camera sees.
     */
    private static final float FIELD_OF_VIEW_Y = 60f;
    /**
     * Device mode with the camera image under the scene; the other one (1) shows no camera image.
     */
    public static final int MODE_AR = 0;
    /**
     * Four corners in order around the quad, as the triangle fan draw needs, each paired with one
     * texture coordinate pair from QUAD_UVS.
     */
    private static final Buffer QUAD_VERTICES = toFloatBuffer(new double[]{-1, -1, 0, 1, -1, 0, 1, 1, 0, -1, 1, 0});
    private static final Buffer QUAD_UVS = toFloatBuffer(new double[]{0, 1, 1, 1, 1, 0, 0, 0});

    private final FrameListener frameListener;
    private final int deviceMode;
    private final float nearPlane;
    private final float farPlane;
    /**
     * Shared by reference: getProjectionMatrix returns this array, so a later refit changes what
     * callers hold.
     */
    private final float[] projectionMatrix = new float[16];
    private final float[] identity = new float[16];
    private final int[] viewport = new int[4];
    private final int[] backgroundTexture = new int[1];
    private ShaderManager shaderManager;
    private Context context;
    /**
     * Starts true, so the first frame that has a context fits the viewport and the projection.
     */
    private volatile boolean renderBackground = true;

    /**
     * Only mono views are drawn, so stereo is not used.
     */
    public CameraHandler(FrameListener frameListener, int deviceMode, boolean stereo, float nearPlane, float farPlane) {
        this.frameListener = frameListener;
        this.deviceMode = deviceMode;
        this.nearPlane = nearPlane;
        this.farPlane = farPlane;
        Matrix.setIdentityM(identity, 0);
    }

    /**
     * Called with each new GL context: makes the video background texture and gives it to the
     * engine.
     */
    public void initRendering(ShaderManager shaderManager) {
        this.shaderManager = shaderManager;
        GLES20.glGenTextures(1, backgroundTexture, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, backgroundTexture[0]);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        Renderer.getInstance().setVideoBackgroundTexture(backgroundTexture[0]);
    }

    /**
     * Keeps the context for the screen size. While the AR view is active, fits the video
     * background and the projection to the screen and returns the camera's video mode; otherwise
     * returns null.
     */
    public VideoMode configureVideoBackground(Context context, boolean active) {
        this.context = context;
        // With active false only the context is stored, but render still refits on its own while
        // renderBackground is true.
        return active ? fitToScreen() : null;
    }

    /**
     * Asks for the video background to be fitted to the screen again on the next frame.
     */
    public void activate() {
        renderBackground = true;
    }

    /**
     * False once a frame has been drawn with the current fit; true fits it again on the next one.
     */
    public void setRenderBackground(boolean renderBackground) {
        this.renderBackground = renderBackground;
    }

    public float[] getProjectionMatrix() {
        return projectionMatrix;
    }

    /**
     * Scales the camera image, turned upright in portrait, to cover the screen and centres it; the
     * overflow is cropped on both sides.
     */
    private VideoMode fitToScreen() {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        VideoMode videoMode = CameraDevice.getInstance().getVideoMode(CameraDevice.MODE.MODE_DEFAULT);
        // In portrait the video's width and height are swapped, so the image is fitted as if
        // turned upright.
        boolean portrait = metrics.heightPixels > metrics.widthPixels;
        float videoWidth = portrait ? videoMode.getHeight() : videoMode.getWidth();
        float videoHeight = portrait ? videoMode.getWidth() : videoMode.getHeight();
        // Taking the larger ratio makes the image cover the screen. For example, a 1280x720 mode
        // on a 1080x1920 portrait screen is fitted as 720x1280: both ratios are 1.5, giving a
        // 1080x1920 viewport at 0,0. On a 1080x2160 screen the ratios are 1.5 and 1.6875, giving a
        // 1215x2160 viewport at x = -135 / 2 = -67, which crops about 67 pixels on each side.
        float scale = Math.max(metrics.widthPixels / videoWidth, metrics.heightPixels / videoHeight);
        viewport[2] = Math.round(videoWidth * scale);
        viewport[3] = Math.round(videoHeight * scale);
        viewport[0] = (metrics.widthPixels - viewport[2]) / 2;
        viewport[1] = (metrics.heightPixels - viewport[3]) / 2;
        // The aspect ratio comes from the viewport, not the screen, so the scene stays aligned
        // with the cropped camera image.
        Matrix.perspectiveM(projectionMatrix, 0, FIELD_OF_VIEW_Y, (float) viewport[2] / viewport[3], nearPlane, farPlane);
        // The engine's camera looks down +z with y down; GL's looks down -z with y up.
        Matrix.scaleM(projectionMatrix, 0, 1, -1, -1);
        return videoMode;
    }

    /**
     * Draws one frame: clears, fits the video background when asked, opens the engine's frame, draws
     * the video background and lets the listener draw the scene with the frame's state, the camera
     * direction and the projection.
     */
    public void render() {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        // Without a context the screen size is unknown, so fitting waits until
        // configureVideoBackground has run.
        if (renderBackground && context != null) {
            fitToScreen();
        }
        State state = Renderer.getInstance().begin();
        // The viewport is set again on every frame, after any refit, so drawing always uses the
        // latest fit.
        GLES20.glViewport(viewport[0], viewport[1], viewport[2], viewport[3]);
        // The camera image is drawn only in MODE_AR and only when the engine updated the texture
        // for this frame; otherwise the cleared colour stays behind the scene.
        if (deviceMode == MODE_AR && Renderer.getInstance().updateVideoBackgroundTexture()) {
            drawVideoBackground();
        }
        frameListener.onFrameReceived(state, CameraDevice.getInstance().getCameraDirection(), projectionMatrix);
    }

    /**
     * The background quad fills the viewport. The shader comes from the manager each time, since
     * the manager releases its shaders when the scene changes.
     */
    private void drawVideoBackground() {
        ShaderManager.BasicShader shader = (ShaderManager.BasicShader) shaderManager.getShader(ShaderManager.BasicShader.class);
        // A program id of 0 means the shader has not been built for the current GL context, so it
        // is loaded on first use.
        if (shader.getProgramId() == 0) {
            shader.load();
        }
        // Depth testing is turned off so the background quad writes no depth for the scene to be
        // tested against; it is not re-enabled in this method.
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        GLES20.glUseProgram(shader.getProgramId());
        GLES20.glVertexAttribPointer(shader.vertexPositionLoc, 3, GLES20.GL_FLOAT, false, 0, QUAD_VERTICES);
        GLES20.glVertexAttribPointer(shader.texCoordLoc, 2, GLES20.GL_FLOAT, false, 0, QUAD_UVS);
        GLES20.glEnableVertexAttribArray(shader.vertexPositionLoc);
        GLES20.glEnableVertexAttribArray(shader.texCoordLoc);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, backgroundTexture[0]);
        GLES20.glUniformMatrix4fv(shader.mvpMatrixLoc, 1, false, identity, 0);
        GLES20.glUniform1i(shader.samplerLoc, 0);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, 4);
        GLES20.glDisableVertexAttribArray(shader.vertexPositionLoc);
        GLES20.glDisableVertexAttribArray(shader.texCoordLoc);
        GLES20.glUseProgram(0);
        GlUtils.checkGlError("drawVideoBackground");
    }
}
