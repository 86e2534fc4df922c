/*
 * Drives each GLSurfaceView frame for the AR scene and draws the current SceneRenderer at the pose
 * of the tracked image target. CameraHandler is built with this renderer as its FrameListener, and
 * onFrameReceived sets GL state, updates the renderable's matrices and size, draws it and ends the
 * Vuforia frame. When a ScreenRecorder is set, onDrawFrame lets the recorder drive the render
 * through release, so the frame is also encoded; otherwise it renders directly. A pending capture
 * request reads the finished frame with glReadPixels and passes the pixels to a single worker
 * thread that builds the bitmap.
 */
package com.galtelix.roar.render;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.Log;

import com.galtelix.roar.video.ScreenRecorder;
import com.galtelix.roar.settings.DisplayUtils;
import com.galtelix.roar.vuforia.ArSurfaceListener;
import com.galtelix.roar.vuforia.CameraHandler;
import com.galtelix.roar.vuforia.FrameListener;
import com.galtelix.roar.vuforia.GlUtils;
import com.galtelix.roar.vuforia.render.SceneRenderer;
import com.vuforia.ImageTarget;
import com.vuforia.Matrix34F;
import com.vuforia.Matrix44F;
import com.vuforia.Renderer;
import com.vuforia.State;
import com.vuforia.Tool;
import com.vuforia.TrackableResult;
import com.vuforia.Vec3F;
import com.vuforia.VideoMode;
import com.vuforia.Vuforia;

import java.lang.ref.WeakReference;
import java.nio.IntBuffer;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class VideoPlaybackRenderer implements GLSurfaceView.Renderer, Releasable, FrameListener {


    private Context context;
    private ShaderManager shaderManager;
    private static final String TAG = "VideoPlaybackRenderer";
    private final AtomicReference<SceneRenderer> renderable = new AtomicReference<>();
    private int screenWidth;
    private int screenHeight;
    private CameraHandler cameraHandler;
    private boolean active = false;
    /**
     * Size of the last tracked target. It is null until a target is seen and again after
     * clearRenderable, so the next detection restarts extended tracking and pushes the size again.
     */
    private float[] lastTargetSize;
    /**
     * Scratch array that receives the first two components of lastTargetSize before they are
     * passed to updateTracking.
     */
    private float[] targetSize;
    private int displayRotation;
    private float[] projectionMatrix;
    private ArSurfaceListener surfaceListener;
    private ScreenRecorder recorder;
    private ExecutorService executor;
    private WeakReference<FrameCaptureTask.BitmapCallback> captureCallback;
    /**
     * Read and cleared only in onDrawFrame, so a capture happens only on an active frame.
     */
    private boolean captureRequested;
    /**
     * pixelBuffer lazily wraps pixelArray, which is sized to the surface, and is reused across
     * captures until onSurfaceChanged resets it.
     */
    private IntBuffer pixelBuffer;
    private int[] pixelArray;
    private Matrix34F trackingPose;

    public VideoPlaybackRenderer(Context context, ArSurfaceListener arSurfaceListener) {
        this.context = context;
        this.displayRotation = DisplayUtils.getDisplayRotation(context);
        this.surfaceListener = arSurfaceListener;
        executor = Executors.newSingleThreadExecutor();
        shaderManager = new ShaderManager();
        cameraHandler = new CameraHandler(this, CameraHandler.MODE_AR, false, 10f, 5000f);
        targetSize = new float[2];
        projectionMatrix = new float[16];
    }

    public void setRecorder(ScreenRecorder recorder) {
        this.recorder = recorder;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        initGl();
        if (recorder != null) {
            // The recorder's encoder is replaced every time a GL surface is created.
            recorder.resetEncoder();
        }
        surfaceListener.onSurfaceCreated();
        cameraHandler.initRendering(shaderManager);
    }

    /**
     * Releases the previous renderable and every cached shader before installing the new one, so
     * the new renderable's shaders are rebuilt. This needs the GL thread, because releaseAll
     * deletes GL programs.
     */
    public void setRenderable(SceneRenderer renderable) {
        releaseRenderable();

        renderable.setShaderManager(shaderManager);

        this.renderable.set(renderable);
    }

    public void clearRenderable() {
        // Clearing the size makes the next renderable restart extended tracking and resize on its
        // first detection.
        lastTargetSize = null;
        releaseRenderable();
        renderable.set(null);
    }

    private void releaseRenderable() {
        SceneRenderer previous = renderable.get();
        if (previous != null)
            previous.clear();

        shaderManager.releaseAll();
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        // One int per RGBA pixel, which is enough for a full-surface glReadPixels.
        pixelArray = new int[width * height];
        // The next capture wraps the new array.
        pixelBuffer = null;
        setScreenSize(width, height);
        surfaceListener.onSurfaceChanged(width, height);
        // If this returns null, the recorder is left unconfigured for the new size.
        VideoMode videoMode = cameraHandler.configureVideoBackground(context, active);
        if (recorder != null && videoMode != null) {
            recorder.setResolution(width, height);
            // The camera video mode's height is passed as the encoder width and its width as the
            // encoder height.
            recorder.configureEncoder(videoMode.getHeight(), videoMode.getWidth(), (int) videoMode.getFramerate());
        }
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // While inactive, nothing is rendered and any capture request stays pending.
        if (!active) {
            return;
        }
        SceneRenderer renderable = this.renderable.get();
        if (renderable != null)
            renderable.notifyListener();
        if (recorder != null) {
            // drawFrame returns true when the scene was already rendered through release during
            // recording, so it is not rendered twice. False means the recorder is not recording or
            // a stop has been requested.
            if (!recorder.drawFrame(this))
                cameraHandler.render();
        } else
            cameraHandler.render();
        // The capture runs after rendering, so it reads the finished frame. The flag is cleared
        // first, so one request yields one capture.
        if (captureRequested) {
            captureRequested = false;
            captureFrame(gl, 0, 0, screenWidth, screenHeight);
        }
    }
    void initGl() {
        Log.d(TAG, "VideoPlayback ArRenderer initRendering");
        // Clears to transparent black when Vuforia.requiresAlpha() is true, otherwise to opaque
        // black.
        GLES20.glClearColor(0, 0, 0, Vuforia.requiresAlpha() ? 0.0f : 1.0f);
    }

    public void setActive(boolean active) {
        this.active = active;
        if (this.active)
            cameraHandler.activate();
    }

    private void captureFrame(GL10 gl, int x, int y, int width, int height) {

        // If the receiver has been collected, the request is dropped silently.
        FrameCaptureTask.BitmapCallback callback = captureCallback.get();

        if (callback == null)
            return;
        if (pixelBuffer != null) {
            pixelBuffer.clear();
        } else {
            pixelBuffer = IntBuffer.wrap(pixelArray);
        }

        pixelBuffer.rewind();

        // Reads with the GL bottom-left origin, so rows arrive bottom-up; FrameCaptureTask flips
        // them.
        GLES20.glReadPixels(x, y, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixelBuffer);

        // the bitmap is built off the GL thread
        executor.submit(new FrameCaptureTask(callback, width, height, pixelBuffer));
    }

    public void setCaptureCallback(FrameCaptureTask.BitmapCallback callback) {
        // Only the latest callback is kept, so two calls before a frame produce a single capture
        // for the second callback.
        this.captureCallback = new WeakReference<>(callback);
        captureRequested = true;
    }

    @Override
    public void onFrameReceived(State state, int cameraDirection, float[] projectionMatrix) {
        // The field receives CameraHandler's projection matrix, while the scene below is given the
        // projectionMatrix argument.
        System.arraycopy(cameraHandler.getProjectionMatrix(), 0, this.projectionMatrix, 0, this.projectionMatrix.length);
        SceneRenderer renderable = this.renderable.get();
        if (renderable != null) {
            cameraHandler.setRenderBackground(false);
            GLES20.glEnable(GLES20.GL_DEPTH_TEST);
            GLES20.glDepthFunc(GLES20.GL_LEQUAL);
            GLES20.glEnable(GLES20.GL_BLEND);
            GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

            renderable.setProjectionMatrix(projectionMatrix);

            // Only the result at index 0 is used. When it is null, the stored size and mirroring
            // are still applied, but nothing is drawn.
            TrackableResult result = state.getTrackableResult(0);

            if (lastTargetSize != null) {
                applyTargetSize(renderable);
                renderable.setMirrored(cameraDirection == 2);
            }

            if (result != null) {
                ImageTarget target = (ImageTarget) result.getTrackable();
                trackingPose = result.getPose();

                Matrix44F modelViewMatrix = Tool.convertPose2GLMatrix(trackingPose);

                renderable.setVisible(false);
                renderable.setModelViewMatrix(modelViewMatrix.getData());
                Vec3F size = target.getSize();
                float[] currentSize = size.getData();
                // Extended tracking is restarted and the size pushed only on the first detection
                // or when the target's size changes. The same target seen on consecutive frames
                // passes Arrays.equals and skips this block.
                if (lastTargetSize == null || !Arrays.equals(currentSize, lastTargetSize)) {
                    boolean started = target.startExtendedTracking();
                    Log.d(TAG, "isStartedExtendedTracking: " + started);
                    lastTargetSize = currentSize;
                    applyTargetSize(renderable);
                }
                renderable.draw(projectionMatrix);   /// render a 3D object
            }

            // Resets the blend and depth state so these settings do not carry into later drawing.
            GLES20.glDisable(GLES20.GL_BLEND);
            GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        } else {
            cameraHandler.setRenderBackground(false);
        }
        GlUtils.checkGlError("VideoPlayback renderFrame");
        // Renderer.end runs on every received frame, whether or not a renderable is set.
        Renderer.getInstance().end();
    }

    private void applyTargetSize(SceneRenderer renderable) {
        if (lastTargetSize != null) {
            // Only the first two components are copied and passed to updateTracking.
            System.arraycopy(lastTargetSize, 0, targetSize, 0, targetSize.length);
            renderable.updateTracking(targetSize[0], targetSize[1]);
        }
    }

    @Override
    public void release() {
        // Renders the camera frame rather than freeing anything; ScreenRecorder.drawFrame calls it
        // while recording, so the recorder drives the render.
        cameraHandler.render();
    }

    public void setScreenSize(int screenWidth, int screenHeight) {
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
    }
}
