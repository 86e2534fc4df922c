/*
 * Asks the main screen for runtime permissions without keeping it alive: the activity is held
 * weakly, and each call does nothing once it has been collected. The microphone rationale is a
 * long snackbar whose action requests RECORD_AUDIO with request code 3443. The result arrives in
 * the activity's own permission callback.
 */
package com.galtelix.roar.ui.urls;

import android.Manifest;
import android.support.design.widget.Snackbar;
import android.view.View;

import com.galtelix.roar.ui.activities.MainActivity;
import com.smithworks.scanner.R;

import java.lang.ref.WeakReference;

public class PermissionRequester {
    private static final String TAG = "PermissionRequester";
    private WeakReference<MainActivity> activityRef;

    public PermissionRequester(MainActivity mainActivity) {
        this.activityRef = new WeakReference<>(mainActivity);
    }

    public void showMicrophoneRationale() {
        final MainActivity mainActivity = this.activityRef.get();
        if (mainActivity != null) {
            // The snackbar is attached to the content root, so it shows over whatever the activity
            // currently displays.
            Snackbar.make(mainActivity.findViewById(android.R.id.content), R.string.access_to_microphone_message, Snackbar.LENGTH_LONG)
                    .setAction(R.string.provide_access_btn_label, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            PermissionRequester.this.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 3443);
                        }
                    })
                    .setActionTextColor(mainActivity.getResources().getColor(R.color.sw_vodka_red_color))
                    .show();
        }
    }

    /**
     * Callers pass the code they will match in the activity's result callback, for example 3443
     * for the microphone.
     */
    public void requestPermissions(String[] permissions, int requestCode) {
        MainActivity mainActivity = this.activityRef.get();
        if (mainActivity != null) {
            android.support.v4.app.ActivityCompat.requestPermissions(mainActivity, permissions, requestCode);
        }
    }

    public boolean handlePermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        return false;
    }

    public boolean isRationaleNeeded() {
        return false;
    }
}
