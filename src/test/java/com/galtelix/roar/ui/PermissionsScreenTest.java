/*
 * Starts the tutorial with the first-launch flag already cleared, so it opens past the age gate,
 * and presses Next on the permissions screen. The first test answers the request by granting the
 * permissions in the shadow application and then calling onRequestPermissionsResult itself, and
 * expects the tutorial to finish and relaunch MainActivity in a fresh task. The second test shows
 * that each click of Next checks what is already granted, asking again until camera and both
 * location permissions are held.
 */
package com.galtelix.roar.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.view.View;

import com.galtelix.roar.settings.PrefsHelper;
import com.galtelix.roar.ui.activities.MainActivity;
import com.galtelix.roar.ui.activities.TutorialActivity;
import com.smithworks.scanner.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * The permissions screen shown once the age gate is passed.
 */
@RunWith(RobolectricTestRunner.class)
public class PermissionsScreenTest {
    /**
     * assertArrayEquals compares element by element, so the request must list these permissions in
     * this order.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA};

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Clearing the flag here puts every test past the age gate.
        PrefsHelper.setFirstLaunch(app, false);
    }

    @Test
    public void nextAsksCameraAndLocationAndTheResultRestartsTheScannerAsNewTask() {
        TutorialActivity activity = Robolectric.buildActivity(TutorialActivity.class).setup().get();

        activity.findViewById(R.id.btn_next).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The request code is compared as the activity sends it, and the same code is passed back
        // in the result.
        assertEquals(4353, request.requestCode);
        assertArrayEquals(PERMISSIONS, request.requestedPermissions);

        // The grants are made before the result is delivered so that any later check of permission
        // state agrees with the result array.
        shadowOf(app).grantPermissions(PERMISSIONS);
        // Each 0 is PackageManager.PERMISSION_GRANTED, one for each requested permission.
        activity.onRequestPermissionsResult(4353, PERMISSIONS, new int[]{0, 0, 0});
        assertTrue(activity.isFinishing());
        Intent main = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // Only these two flags are masked out, so any other flags on the intent do not affect the
        // check.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                main.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }

    @Test
    public void nextGoesBackOnlyOnceCameraAndLocationAreGranted() {
        // With only the camera granted, location is still missing, so the first click has to ask.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        TutorialActivity activity = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        View next = activity.findViewById(R.id.btn_next);

        next.performClick();
        assertEquals(4353, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertFalse(activity.isFinishing());

        // Once all three are held, the same button finishes the activity without a new request.
        shadowOf(app).grantPermissions(PERMISSIONS);
        next.performClick();
        assertTrue(activity.isFinishing());
    }
}
