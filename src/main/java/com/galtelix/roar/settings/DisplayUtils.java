/*
 * Static helpers that read the current display rotation from the window service and the status bar
 * height from the system's own dimension resources.
 */
package com.galtelix.roar.settings;

import android.content.Context;
import android.view.WindowManager;

/**
 * Display facts the screens and the renderer need.
 */
public class DisplayUtils {

    /**
     * One of the Surface.ROTATION_* values of the default display.
     */
    public static int getDisplayRotation(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        return windowManager.getDefaultDisplay().getRotation();
    }

    /**
     * Height of the system status bar in pixels, 0 when the system defines none.
     */
    public static int getStatusBarHeight(Context context) {
        // getIdentifier returns 0 when no such resource exists, and the check turns that into a
        // height of 0 instead of a failed lookup.
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }
}
