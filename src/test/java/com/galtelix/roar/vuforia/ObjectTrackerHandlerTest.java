/*
 * Drives ObjectTrackerHandler through the ArSurfaceListener singleton on a bare Activity and
 * checks the order of its callbacks. init grants the camera, installs a callback that appends a
 * label for each event to events, and attaches the activity and handler to the session. frame()
 * brings about one tracking update by pairing Renderer begin and end. tearDown clears the marker
 * and destroys the session, because the singleton outlives each test.
 */
package com.galtelix.roar.vuforia;

import android.Manifest;
import android.app.Activity;


import com.ar.obritor.tracking.ObjectTrackerHandler;
import com.galtelix.roar.vuforia.data.Metadata;
import com.vuforia.CameraDevice;
import com.vuforia.ObjectTracker;
import com.vuforia.Renderer;
import com.vuforia.State;
import com.vuforia.TrackerManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The object tracker's lifecycle through the AR session, with frames of the camera stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ObjectTrackerHandlerTest {
    private static final String MARKER = "bottle_750ML_plain_v3";
    /**
     * onTrackingUpdate adds the tracked target's name, onReleased adds "none", and each other
     * callback adds its own label.
     */
    private final List<String> events = new ArrayList<>();
    private final ObjectTrackerHandler handler = new ObjectTrackerHandler();
    private final ArSurfaceListener session = ArSurfaceListener.getInstance();

    private Activity init() {
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.CAMERA);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        handler.setCallback(new VuforiaTrackerBase.TrackerCallback() {
            public void onInitialized() { events.add("initialized"); }
            // Only the error code is recorded, so a test can see which dialog would have been
            // shown.
            public void showErrorDialog(int code, double v, boolean exit) { events.add("dialog " + code); }
            public void onTrackingUpdate(State state, String name, Metadata data) { events.add(name); }
            public void showErrorMessage(String msg) { events.add(msg); }
            public void onLoaded() { events.add("loaded"); }
            public void onStarted() { events.add("started"); }
            // The callback always reports error code 0.
            public int getErrorCode() { return 0; }
            public void onReleased() { events.add("none"); }
        });
        session.attach(activity);
        session.attachTrackers(handler);
        return activity;
    }

    private void frame() {
        // The begin/end pair must stay together: it is one rendered frame, and it is what makes
        // the tracker report.
        Renderer.getInstance().begin();
        Renderer.getInstance().end();
    }

    @After
    public void tearDown() throws VuforiaApplicationException {
        CameraDevice.getInstance().setTargetInView(null);
        session.destroy();
    }

    @Test
    public void lifecycleLoadsDataSetAndReportsEachFrame() throws VuforiaApplicationException {
        Activity activity = init();
        // engine init, tracker init, SwVodka.xml loaded and activated
        assertNull(session.initAr(activity, null));
        session.startSession(CameraDevice.CAMERA_DIRECTION.CAMERA_DIRECTION_BACK);
        assertTrue(handler.startObjectTracking());
        CameraDevice.getInstance().setTargetInView(MARKER);
        frame();
        // Stopping and then unloading the data before restarting checks that tracking can start
        // again on the same handler.
        handler.stopTrackers();
        frame();
        assertTrue(handler.unloadTrackersData());
        assertTrue(handler.startObjectTracking());
        frame();
        // After started, initialized and loaded, the first frame reports the marker. The two
        // "none" entries are onReleased calls from the stop, unload and restart sequence.
        assertEquals(Arrays.asList("started", "initialized", "loaded", MARKER, "none", "none"), events);

        handler.stopTrackers();
        handler.deinitTrackers();
        // After deinitTrackers, TrackerManager no longer holds an object tracker.
        assertNull(TrackerManager.getInstance().getTracker(ObjectTracker.getClassType()));
    }
}
