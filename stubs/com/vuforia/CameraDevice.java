// Stand-in for the AR engine SDK (not served): the camera device. It has no image sensor; runs and
// tests put a named target in front of it with setTargetInView.
package com.vuforia;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;

/**
 * The device camera: opened with the CAMERA permission, one video mode selected, flash and focus
 * accepted only while it runs.
 */
public class CameraDevice {

    public static final class CAMERA_DIRECTION {
        public static final int CAMERA_DIRECTION_DEFAULT = 0;
        public static final int CAMERA_DIRECTION_BACK = 1;
    }

    public static final class MODE {
        public static final int MODE_DEFAULT = -1;
    }

    public static final class FOCUS_MODE {
        public static final int FOCUS_MODE_NORMAL = 0;
        public static final int FOCUS_MODE_CONTINUOUSAUTO = 2;
        public static final int FOCUS_MODE_INFINITY = 3;
        public static final int FOCUS_MODE_MACRO = 4;
    }

    /**
     * The sensor's modes, in the order of the MODE constants: default.
     */
    private static final VideoMode[] VIDEO_MODES = {new VideoMode(1280, 720, 30f)};

    private static final CameraDevice INSTANCE = new CameraDevice();

    private volatile boolean open;
    private volatile boolean running;
    private int direction;
    private volatile String targetInView;

    public static CameraDevice getInstance() {
        return INSTANCE;
    }

    /**
     * Opens the camera; false when it is open already or the app lacks the CAMERA permission.
     */
    public boolean init(int cameraDirection) {
        Context context = Vuforia.getContext();
        if (open || context == null || context.checkPermission(Manifest.permission.CAMERA,
                Process.myPid(), Process.myUid()) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        open = true;
        direction = cameraDirection;
        return true;
    }

    public boolean deinit() {
        if (!open) {
            return false;
        }
        stop();
        open = false;
        return true;
    }

    public boolean start() {
        if (!open || running) {
            return false;
        }
        running = true;
        return true;
    }

    public boolean stop() {
        if (!running) {
            return false;
        }
        running = false;
        return true;
    }

    public boolean selectVideoMode(int index) {
        return open && getVideoMode(index) != null;
    }

    /**
     * A sensor mode by index or MODE constant; null for any other value.
     */
    public VideoMode getVideoMode(int index) {
        if (index < 0) {
            index = -index - 1;
        }
        // There is only one fixed 1280x720 mode, so MODE_DEFAULT (-1) maps to index 0 and any
        // other value gives null; Vuforia reports the device camera's own modes.
        return index < VIDEO_MODES.length ? VIDEO_MODES[index] : null;
    }

    public int getCameraDirection() {
        return open ? direction : CAMERA_DIRECTION.CAMERA_DIRECTION_DEFAULT;
    }

    public boolean setFlashTorchMode(boolean on) {
        // Ignores on and reports success whenever running; Vuforia returns false on a device
        // without a torch.
        return running;
    }

    public boolean setFocusMode(int mode) {
        // Any mode from 0 to 4 succeeds while running; Vuforia refuses modes the camera lacks.
        return running && mode >= FOCUS_MODE.FOCUS_MODE_NORMAL && mode <= FOCUS_MODE.FOCUS_MODE_MACRO;
    }

    /**
     * Run and test hook: puts the target of this name in front of the camera, null takes it away.
     */
    public void setTargetInView(String name) {
        targetInView = name;
    }

    boolean isRunning() {
        return running;
    }

    String getTargetInView() {
        return running ? targetInView : null;
    }
}
