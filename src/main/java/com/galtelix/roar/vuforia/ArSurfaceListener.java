/*
 * Process-wide singleton that runs the AR engine's lifecycle for whichever activity and
 * TrackerLifecycle are attached. initAr blocks until engine init finishes, prepares the trackers
 * and registers for per-frame updates. startSession, pause, resume and destroy then drive the
 * camera and the engine, with the started flag recording that a camera session exists.
 */
package com.galtelix.roar.vuforia;

import android.app.Activity;

import com.vuforia.CameraDevice;
import com.vuforia.State;
import com.vuforia.Vuforia;

/**
 * The AR session shared by the scanner screens: engine init with the attached tracker's init and
 * data load, camera start, pause and resume, teardown, and the engine's surface calls. The
 * engine's update of each frame goes to the tracker.
 */
public class ArSurfaceListener implements Vuforia.UpdateCallbackInterface {
    private static ArSurfaceListener instance;

    private Activity activity;
    /**
     * Must be attached before initAr and before the first engine update, since both call into it
     * without a null check.
     */
    private TrackerLifecycle trackers;
    private boolean trackerReady;
    private boolean started;
    private int camera;

    public static ArSurfaceListener getInstance() {
        if (instance == null) {
            instance = new ArSurfaceListener();
        }
        return instance;
    }

    /**
     * The activity now showing the session.
     */
    public void attach(Activity activity) {
        this.activity = activity;
    }

    public void attachTrackers(TrackerLifecycle trackers) {
        this.trackers = trackers;
    }

    /**
     * Runs the engine init, then the tracker's init and data load, and reports success to the
     * tracker's onInitARDone on the activity's UI thread. A failure is returned instead.
     */
    public VuforiaApplicationException initAr(Activity activity, String licenseKey) {
        Vuforia.setInitParameters(activity, Vuforia.GL_20, licenseKey);
        int progress;
        // Each call returns a step value. The loop repeats while that value lies in 0..99, so it
        // ends at 100 or more on success and below 0 on failure.
        do {
            progress = Vuforia.init();
        } while (progress >= 0 && progress < 100);
        if (progress < 0) {
            return new VuforiaApplicationException("Failed to initialize the AR engine.");
        }
        if (!trackers.initTrackers()) {
            return new VuforiaApplicationException("Failed to initialize the trackers.");
        }
        if (!trackers.loadTrackersData()) {
            return new VuforiaApplicationException("Failed to load the tracker data.");
        }
        // The update callback is registered only after the trackers are ready, so a failed init
        // registers no callback.
        Vuforia.registerCallback(this);
        trackerReady = true;
        // runOnUiThread runs the call at once when initAr is already on the UI thread, and posts
        // it otherwise.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                trackers.onInitARDone(null);
            }
        });
        return null;
    }

    public boolean isTrackerReady() {
        return trackerReady;
    }

    /**
     * Opens the camera of the given direction in its default video mode and starts it.
     */
    public void startSession(int camera) throws VuforiaApplicationException {
        this.camera = camera;
        CameraDevice cameraDevice = CameraDevice.getInstance();
        if (!cameraDevice.init(camera)) {
            throw new VuforiaApplicationException("Unable to open the camera " + camera + ".");
        }
        if (!cameraDevice.selectVideoMode(CameraDevice.MODE.MODE_DEFAULT)
                || !cameraDevice.start()) {
            // A camera that opened but could not select its mode or start is deinitialised before
            // throwing. started therefore stays false, and neither pause nor destroy stops that
            // camera again.
            cameraDevice.deinit();
            throw new VuforiaApplicationException("Unable to start the camera " + camera + ".");
        }
        started = true;
    }

    /**
     * Closes a started camera and pauses the engine; resume opens the camera again.
     */
    public void pause() throws VuforiaApplicationException {
        if (started) {
            stopCamera();
        }
        Vuforia.onPause();
    }

    public void resume() throws VuforiaApplicationException {
        Vuforia.onResume();
        if (started) {
            startSession(camera);
        }
    }

    /**
     * Stops the camera and the tracker, unloads and deinits the tracker, and deinits the engine.
     */
    public void destroy() throws VuforiaApplicationException {
        if (started) {
            stopCamera();
        }
        started = false;
        boolean released = trackers == null
                || trackers.stopTrackers() & trackers.unloadTrackersData() & trackers.deinitTrackers();
        trackerReady = false;
        // The engine is deinitialised before a tracker failure is thrown, so the exception never
        // leaves the engine running.
        Vuforia.deinit();
        if (!released) {
            throw new VuforiaApplicationException("Failed to release the trackers.");
        }
    }

    private void stopCamera() {
        CameraDevice.getInstance().stop();
        CameraDevice.getInstance().deinit();
    }

    public void onSurfaceCreated() {
        Vuforia.onSurfaceCreated();
    }

    public void onSurfaceChanged(int width, int height) {
        Vuforia.onSurfaceChanged(width, height);
    }

    @Override
    public void Vuforia_onUpdate(State state) {
        trackers.onVuforiaUpdate(state);
    }
}
