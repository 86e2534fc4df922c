/*
 * Runs MainActivity and two subclasses under Robolectric and exercises the scanner: starting the
 * AR session, the flash and autofocus toggles, permission handling, the init error dialog, and the
 * viewer opening and closing. start grants or denies the camera, builds the activity through
 * onResume and keeps the controller that tearDown destroys. surface and awaitViewer stand in for
 * the GL thread: they give the renderer a surface, then draw frames until the fragment tagged
 * RoarViewerFragment appears. The subclasses change one input each, the assets or the first
 * content loader, to force a failure path.
 */
package com.galtelix.roar.vuforia;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.content.Loader;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ViewFlipper;


import com.galtelix.roar.model.ArContentHandler;
import com.galtelix.roar.render.VideoPlaybackRenderer;
import com.galtelix.roar.settings.PrefsHelper;
import com.galtelix.roar.ui.activities.MainActivity;
import com.galtelix.roar.ui.activities.TutorialActivity;
import com.galtelix.roar.ui.dialogs.ErrorDialogFragment;
import com.galtelix.roar.ui.fragments.ScannerFragment;
import com.galtelix.roar.ui.loaders.ContentLoader;
import com.galtelix.roar.ui.views.CameraSurfaceView;
import com.smithworks.scanner.R;
import com.vuforia.CameraDevice;
import com.vuforia.DataSet;
import com.vuforia.ObjectTracker;
import com.vuforia.TrackerManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The scanner screen as a user runs it: the AR session, the camera toggles, a marker shown to the
 * camera opening the viewer, back returning to scanning and then leaving, and a failed AR init.
 */
@RunWith(RobolectricTestRunner.class)
public class ScannerArTest {
    private static final String MARKER = "bottle_750ML_plain_v3";
    private ActivityController<? extends MainActivity> controller;

    /**
     * The scanner whose app context has only the system's assets, so the data set is missing.
     */
    public static class NoAssetsActivity extends MainActivity {
        @Override
        public Context getApplicationContext() {
            // Wraps the application context so that only getAssets changes. The system's assets do
            // not hold the app's data set, so AR init fails.
            return new ContextWrapper(super.getApplicationContext()) {
                @Override
                public AssetManager getAssets() {
                    return Resources.getSystem().getAssets();
                }
            };
        }
    }

    /**
     * The scanner whose first content load is for a folder with no content.
     */
    public static class FirstLoadFailsActivity extends MainActivity {
        /**
         * Counts the calls to onCreateLoader.
         */
        private int loads;

        @Override
        public Loader<ArContentHandler> onCreateLoader(int id, Bundle args) {
            // The post-increment makes only the first call see 0. That load reads the "Ontario"
            // folder, which has no content, and every later load uses MainActivity's own loader.
            return loads++ == 0 ? new ContentLoader(this, "Ontario") : super.onCreateLoader(id, args);
        }
    }

    private MainActivity start(Class<? extends MainActivity> type, boolean cameraGranted) {
        Application app = RuntimeEnvironment.getApplication();
        PrefsHelper.setFirstLaunch(app, false);
        if (cameraGranted) {
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        } else {
            shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        }
        // setup() runs onCreate through onResume, so the session and the permission checks have
        // run before start returns.
        controller = Robolectric.buildActivity(type).setup();
        idle();
        return controller.get();
    }

    @After
    public void tearDown() {
        CameraDevice.getInstance().setTargetInView(null);
        // Every test calls start, so controller is always set here.
        controller.pause().stop().destroy();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Gives the renderer a new surface as the GL thread would.
     */
    private static VideoPlaybackRenderer surface(MainActivity activity) {
        VideoPlaybackRenderer renderer = ReflectionHelpers.getField(activity, "glRenderer");
        renderer.onSurfaceCreated(null, null);
        // The renderer gets a 1080×1920 portrait surface, and the GL arguments are null.
        renderer.onSurfaceChanged(null, 1080, 1920);
        return renderer;
    }

    private static Fragment viewer(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentByTag("RoarViewerFragment");
    }

    /**
     * Draws frames as the GL thread would until the viewer is open.
     */
    private static void awaitViewer(MainActivity activity, VideoPlaybackRenderer renderer) throws InterruptedException {
        // Waits at most 3000 rounds of 10 ms. The real sleep gives background loading time, and
        // idle() runs what it posts to the main thread.
        for (int i = 0; i < 3000 && viewer(activity) == null; i++) {
            renderer.onDrawFrame(null);
            idle();
            Thread.sleep(10);
        }
        // a frame with the content loaded draws its scene
        renderer.onDrawFrame(null);
        idle();
    }

    @Test
    public void scannerStartsSessionAndTogglesReachCamera() {
        MainActivity activity = start(MainActivity.class, true);
        // The tracker is ready once setup() has returned, with nothing else called.
        assertTrue(ArSurfaceListener.getInstance().isTrackerReady());
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The camera view is added as the first child of the content view.
        assertTrue(content.getChildAt(0) instanceof CameraSurfaceView);
        // autofocus is on by default, so restoring the controls switched it on in the camera
        assertTrue(activity.findViewById(R.id.autofocus_btn).isSelected());

        activity.findViewById(R.id.flash_btn).performClick();
        // Flash starts off and autofocus on, so one click each leaves flash on and autofocus off
        // in the preferences.
        activity.findViewById(R.id.autofocus_btn).performClick();
        assertTrue(PrefsHelper.isFlashEnabled(activity));
        assertFalse(PrefsHelper.isAutoFocusEnabled(activity));

        // with the controls visible, back leaves the scanner
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void deniedCameraShowsPermissionTabAndRefusesToggles() {
        MainActivity activity = start(MainActivity.class, false);
        ScannerFragment scanner = null;
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ScannerFragment) {
                scanner = (ScannerFragment) fragment;
            }
        }
        // Child 1 of the scanner's ViewFlipper is the permission tab shown while the camera is
        // denied.
        assertEquals(1, ((ViewFlipper) scanner.getView()).getDisplayedChild());
        activity.findViewById(R.id.flash_btn).performClick();
        // With the camera denied, the flash click changes nothing and the preference stays off.
        assertFalse(PrefsHelper.isFlashEnabled(activity));
        // location is not granted either: its button opens the permissions screen
        activity.findViewById(R.id.geo_permission_btn).performClick();
        assertEquals(TutorialActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // denied for good (no rationale before or after the request): the app's settings page opens
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, false);
        activity.findViewById(R.id.allow_btn).performClick();
        // The allow button requests the camera with code 4321.
        assertEquals(4321, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(4321, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        // an interrupted request answers with no permissions and no results: still denied
        activity.onRequestPermissionsResult(4321, new String[0], new int[0]);
        assertEquals(1, ((ViewFlipper) scanner.getView()).getDisplayedChild());
    }

    @Test
    public void missingDataSetShowsTheInitErrorDialog() {
        MainActivity activity = start(NoAssetsActivity.class, true);
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(ErrorDialogFragment.TAG);
        // The error dialog is found by ErrorDialogFragment.TAG, and its title must be the
        // INIT_ERROR string.
        assertEquals(activity.getString(R.string.INIT_ERROR),
                ((TextView) dialog.getDialog().findViewById(R.id.alertTitle)).getText().toString());
    }

    @Test
    public void backReleasesContentAndSameMarkerOpensAgain() throws InterruptedException {
        MainActivity activity = start(MainActivity.class, true);
        VideoPlaybackRenderer renderer = surface(activity);
        CameraDevice.getInstance().setTargetInView(MARKER);
        awaitViewer(activity, renderer);
        assertNotNull(viewer(activity));
        assertNotNull(activity.roarModel);
        ObjectTracker tracker = (ObjectTracker) TrackerManager.getInstance().getTracker(ObjectTracker.getClassType());
        // The active data set is kept so it can be compared by identity after the viewer closes.
        DataSet active = tracker.getActiveDataSet(0);

        activity.onBackPressed(); // the viewer's pop-up
        idle();
        activity.onBackPressed(); // the viewer closes and scanning starts again
        idle();
        // Closing the viewer removes its fragment and clears roarModel.
        assertNull(viewer(activity));
        assertNull(activity.roarModel);
        // the tracker was reset: its data set loaded again
        assertNotSame(active, tracker.getActiveDataSet(0));

        // The marker is still in view, so drawing frames again reopens the viewer.
        awaitViewer(activity, renderer);
        assertNotNull(viewer(activity));
        assertNotNull(activity.roarModel);
    }

    @Test
    public void markerIsScannedAgainAfterItsContentFailedToLoad() throws InterruptedException {
        MainActivity activity = start(FirstLoadFailsActivity.class, true);
        VideoPlaybackRenderer renderer = surface(activity);
        CameraDevice.getInstance().setTargetInView(MARKER);
        // The first load fails. roarModel can be set only if the marker is scanned again and the
        // second load, through MainActivity's loader, succeeds.
        for (int i = 0; i < 3000 && activity.roarModel == null; i++) {
            renderer.onDrawFrame(null);
            idle();
            Thread.sleep(10);
        }
        assertNotNull(activity.roarModel);
    }
}
