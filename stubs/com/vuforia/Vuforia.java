// Stand-in for the AR engine SDK (not served): engine init and lifecycle, surface calls and the
// update callback, as the app's AR session calls them. The engine's developer-key check is not
// modelled: the app passes no key.
package com.vuforia;

import android.app.Activity;
import android.content.Context;

/**
 * Engine entry point. It keeps the application context given at init for the data set loader and
 * hands each frame's state to the registered update callback.
 */
public class Vuforia {
    public static final int GL_20 = 2;
    public static final int INIT_ERROR = -1;

    /**
     * Receives the state of each camera frame.
     */
    public interface UpdateCallbackInterface {
        void Vuforia_onUpdate(State state);
    }

    private static Context context;
    private static int flags;
    private static volatile boolean initialized;
    private static volatile boolean paused;
    private static UpdateCallbackInterface callback;

    public static void setInitParameters(Activity activity, int initFlags, String licenseKey) {
        context = activity.getApplicationContext();
        flags = initFlags;
    }

    /**
     * Returns the init progress, 100 when done, or INIT_ERROR when no activity was given or the
     * flags ask for no supported GL version.
     */
    public static int init() {
        if (context == null || (flags & GL_20) == 0) {
            return INIT_ERROR;
        }
        // Init finishes on the first call here, while the SDK's init is called in a loop and
        // returns rising progress before 100; the stub also has only this one error code where the
        // SDK has several.
        initialized = true;
        return 100;
    }

    public static void deinit() {
        initialized = false;
        paused = false;
        callback = null;
    }

    public static void onResume() {
        paused = false;
    }

    public static void onPause() {
        paused = true;
    }

    /**
     * The stand-in keeps no GL resources, so the surface calls only have to be allowed.
     */
    public static void onSurfaceCreated() {
    }

    public static void onSurfaceChanged(int width, int height) {
    }

    public static void registerCallback(UpdateCallbackInterface updateCallback) {
        callback = updateCallback;
    }

    /**
     * A handheld screen shows the camera image under the scene, so no alpha is needed.
     */
    public static boolean requiresAlpha() {
        return false;
    }

    static Context getContext() {
        return context;
    }

    static boolean isInitialized() {
        return initialized;
    }

    static boolean isRunning() {
        return initialized && !paused;
    }

    static void notifyUpdate(State state) {
        if (callback != null) {
            callback.Vuforia_onUpdate(state);
        }
    }
}
