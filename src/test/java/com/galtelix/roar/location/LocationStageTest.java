/*
 * Checks the path from a location fix to the content folder. A Geocoder shadow answers with an
 * admin area that the test sets, and the activity's private location listener is fed a fix. The GL
 * renderer is then driven by hand, with a bottle target in view, until the activity builds its
 * model, whose content path must name the state. A second test pins the folder rules of
 * UserStageUtils directly. Process-wide state, meaning the instant-win flag and the target in
 * view, is reset after each test.
 */
package com.galtelix.roar.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Looper;

import com.galtelix.roar.model.roar.RoarContentNew;
import com.galtelix.roar.render.VideoPlaybackRenderer;
import com.galtelix.roar.settings.PrefsHelper;
import com.galtelix.roar.ui.activities.MainActivity;
import com.galtelix.roar.ui.urls.UserStageUtils;
import com.vuforia.CameraDevice;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

/**
 * A location fix is turned into its state by the geocoder, and in the merch flow a marker
 * then loads that state's content; the rules of the stage's folder.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LocationStageTest.StateGeocoder.class)
public class LocationStageTest {
    private ActivityController<MainActivity> controller;

    /**
     * Answers every lookup with one address in the admin area the run sets.
     */
    @Implements(Geocoder.class)
    public static class StateGeocoder {
        /**
         * Static, because Robolectric creates the shadow, so the test sets the value through the
         * class before the fix is delivered.
         */
        static String adminArea;

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.US);
            address.setAdminArea(adminArea);
            // Always one address, whatever the coordinates or maxResults, so only adminArea
            // decides the state.
            return Collections.singletonList(address);
        }
    }

    @After
    public void tearDown() {
        UserStageUtils.setIwFlow(false);
        CameraDevice.getInstance().setTargetInView(null);
        if (controller != null) {
            // Runs only when a test built the activity; pause, stop and destroy run in the order
            // Android uses.
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void fixInAListedStateLoadsThatStatesContentInTheMerchFlow() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        UserStageUtils.setIwFlow(false);
        // Instant-win is off, so the folder comes from the state rather than IW. The first-launch
        // flag and the permissions are set before the activity is built.
        PrefsHelper.setFirstLaunch(app, false);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        StateGeocoder.adminArea = "California";
        Location fix = new Location("fused");
        fix.setLatitude(36.78);
        fix.setLongitude(-119.42);
        // The listener is a private field reached by reflection, so the fix enters exactly where
        // location updates do.
        ReflectionHelpers.<LocationController.LocationUpdateListener>getField(activity, "locationListener")
                .onLocationReceived(fix);

        VideoPlaybackRenderer renderer = ReflectionHelpers.getField(activity, "glRenderer");
        // The surface callbacks are run by hand, in the order a surface view would call them
        // before the first frame, with a 1080x1920 size.
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 1080, 1920);
        CameraDevice.getInstance().setTargetInView("bottle_750ML_plain_v3");
        // Up to 3000 rounds of one frame, posted main-thread work and a 10 ms pause, about 30 s in
        // all, until the model appears.
        for (int i = 0; i < 3000 && activity.roarModel == null; i++) {
            renderer.onDrawFrame(null);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertNotNull(activity.roarModel);
        RoarContentNew content = ReflectionHelpers.getField(activity.roarModel, "roarContent");
        assertEquals("assets://California/", content.getRoar().getCloudFrontPath());
    }

    @Test
    public void folderIsIwFirstThenTheListedStateElseUnknownAndGeneralEveryOtherTime() {
        Application app = RuntimeEnvironment.getApplication();
        UserStageUtils.setIwFlow(true);
        assertEquals("IW", UserStageUtils.getFolderForStage(app, "Texas"));
        UserStageUtils.setIwFlow(false);
        assertEquals("Texas", UserStageUtils.getFolderForStage(app, "Texas"));
        assertEquals("Unknown", UserStageUtils.getFolderForStage(app, "Ontario"));
        assertEquals("Unknown", UserStageUtils.getFolderForStage(app, null));

        UserStageUtils.markGeneralFlow(app);
        // After markGeneralFlow, two calls with the same listed state give General once and
        // Unknown once, in either order.
        assertEquals(new HashSet<>(Arrays.asList("General", "Unknown")), new HashSet<>(Arrays.asList(
                UserStageUtils.getFolderForStage(app, "Texas"), UserStageUtils.getFolderForStage(app, "Texas"))));
    }
}
