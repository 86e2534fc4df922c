/*
 * Wraps the Vuforia camera device for torch and focus toggles and handles the camera permission
 * round trip. Each toggle saves its preference only when the device accepts the change.
 * requestCameraPermission records whether a rationale was unavailable before asking.
 * onCameraPermissionResult reads that flag to decide whether to send the user to the app's system
 * settings, then clears it.
 */
package com.galtelix.roar.camera;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.galtelix.roar.analytics.AnalyticsTracker;
import com.galtelix.roar.settings.PrefsHelper;
import com.vuforia.CameraDevice;

public class CameraController {

    private static final String TAG = CameraController.class.getSimpleName();

    /**
     * Set by requestCameraPermission when no rationale would be shown before asking; cleared after
     * every result.
     */
    private boolean noRationaleAtRequest = false;

    public void setFlashEnabled(Context context, boolean enable) {
        CameraDevice cameraDevice = CameraDevice.getInstance();
        if (!cameraDevice.setFlashTorchMode(enable)) {
            Log.e(TAG, "Unable to enable flash");
        } else {
            PrefsHelper.setFlashEnabled(context, enable);
        }
    }

    public void setAutofocusEnabled(Context context, final boolean enable) {
        CameraDevice cameraDevice = CameraDevice.getInstance();
        // true asks for continuous autofocus, false for infinity focus.
        boolean result = cameraDevice.setFocusMode(enable
                ? CameraDevice.FOCUS_MODE.FOCUS_MODE_CONTINUOUSAUTO
                : CameraDevice.FOCUS_MODE.FOCUS_MODE_INFINITY
        );
        Log.d(TAG, "setAutofocusEnable: " + result);
        if (!result) {
            Log.e(TAG, "Unable to enable continuous autofocus");
        } else {
            PrefsHelper.setAutoFocusEnabled(context, enable);
        }
    }

    public void requestCameraPermission(Activity activity) {
        // Camera permission has not been granted.
        Log.i(TAG, "CAMERA permission has NOT been granted. Requesting permission.");
        final String[] cameraPermission = new String[]{Manifest.permission.CAMERA};

        // A rationale missing both before the request and after a denial is taken to mean the
        // system will not ask again.
        if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, cameraPermission[0])) {
            noRationaleAtRequest = true;
        }

        // 4321 is the request code; the caller's permission result handler must match it before
        // calling onCameraPermissionResult.
        ActivityCompat.requestPermissions(activity, cameraPermission, 4321);

    }

    /**
     * Returns false when the first permission was granted and true otherwise, e.g. grantResults
     * {PERMISSION_DENIED} or an empty array gives true.
     */
    public boolean onCameraPermissionResult(final Activity activity, String[] permissions, int[] grantResults) {
        boolean result = true;
        String event = "DENIE_PERMISSSION";
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Permission has been granted.
            result = false;
            event = "GRAND_PERMISSSION";
        } else {
            if (permissions.length > 0 && !ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[0]) && noRationaleAtRequest) {
                // Permission was denied and the "Never ask again" option was checked.
                // Navigate user to App Settings.
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
                // 1234 is the request code for returning from the settings screen.
                activity.startActivityForResult(intent, 1234);
            }
        }

        // Logs the outcome every time, granted or denied, before the flag is cleared.
        AnalyticsTracker.trackEvent("SCANNER", event);
        // Reset the rationale tracking flag.
        noRationaleAtRequest = false;
        return result;
    }
}
