/*
 * Drives the scanner activity under Robolectric with a fake marker in view, calling the GL
 * renderer's callbacks by hand and idling the main looper so the content's audio and video players
 * start. Setup records every MediaPlayer in the order it is created, so index 0 is always the
 * audio and index 1 the video, and both tests depend on that order. Each frame draws once and then
 * runs whatever main-thread work the draw posted. Teardown clears the shared camera target and
 * takes the activity down, so the next test starts with no marker in view.
 */
package com.galtelix.roar.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.media.MediaPlayer;
import android.os.Looper;

import com.galtelix.roar.model.DefaultArContentHandler;
import com.galtelix.roar.model.roar.RoarContentNew;
import com.galtelix.roar.render.VideoPlaybackRenderer;
import com.galtelix.roar.settings.PrefsHelper;
import com.galtelix.roar.ui.activities.MainActivity;
import com.galtelix.roar.ui.urls.UserStageUtils;
import com.vuforia.CameraDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * With the marker in view, the content's video gets its player once a frame uploads its
 * texture, autoplays and shows, and the audio plays at its volume; the video's end, or losing the
 * marker, brings the stage's pop-up, and leaving pauses.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Filled by the create listener in creation order and never cleared, so it holds only this
     * test's players because each test gets a fresh instance.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    private ActivityController<MainActivity> controller;
    private VideoPlaybackRenderer renderer;

    @Before
    public void showMarker() throws InterruptedException {
        // Every source reports a 2000 ms duration, which is why idling the clock for 2000 ms later
        // reaches the video's end.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        Application app = RuntimeEnvironment.getApplication();
        // First launch is off here because, as the age-gate test shows, a first launch sends
        // MainActivity to the tutorial instead of the scanner.
        UserStageUtils.setIwFlow(false);
        PrefsHelper.setFirstLaunch(app, false);
        // Granting the camera beforehand keeps the activity from stopping at a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The renderer is read from the activity's private field, and its surface callbacks are
        // called directly, with null GL objects, in place of a GL thread.
        renderer = ReflectionHelpers.getField(controller.get(), "glRenderer");
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 1080, 1920);
        CameraDevice.getInstance().setTargetInView("bottle_750ML_plain_v3");
        // the audio starts with the loaded content, the video once a frame uploads its texture
        for (int i = 0; i < 3000 && (players.size() < 2 || !players.get(1).isPlaying()); i++) {
            frame();
            Thread.sleep(10);
        }
        // Setup fails here if the video player never started, so the tests can take both players
        // as present and the video as playing.
        assertTrue(players.size() > 1 && players.get(1).isPlaying());
    }

    @After
    public void tearDown() {
        // CameraDevice is a shared singleton, so the target must be cleared or the marker would
        // stay in view for later tests.
        CameraDevice.getInstance().setTargetInView(null);
        controller.pause().stop().destroy();
    }

    @Test
    public void videoPlaysAndShowsItsEndBringsThePopUpAndLeavingPauses() {
        MediaPlayer audio = players.get(0);
        MediaPlayer video = players.get(1);
        // The model is cast to the concrete handler to reach its content and scene controller.
        DefaultArContentHandler content = (DefaultArContentHandler) controller.get().roarModel;
        RoarContentNew roar = ReflectionHelpers.getField(content, "roarContent");
        // The first video's index is the key the scene uses to find its renderable.
        int videoIndex = roar.getRoar().getArContent().getVideos().get(0).getIndex();
        assertTrue(content.getArController().findRenderable(videoIndex).isVisible());
        assertTrue(audio.isPlaying());
        // The audio's left volume must be 0.8, within a tolerance of 1e-6.
        assertEquals(0.8f, shadowOf(audio).getLeftVolume(), 1e-6f);

        // Advancing the fake clock by the 2000 ms duration set in setup runs the video to its
        // completion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertFalse(video.isPlaying());
        assertNotNull(merchPopUp());

        // Pausing the activity is what stops the audio; the video has already ended.
        controller.pause();
        assertFalse(audio.isPlaying());
    }

    @Test
    public void losingTheMarkerBringsThePopUpAndPauses() {
        assertTrue(players.get(1).isPlaying());
        // With the target cleared, one frame is enough for the renderer to notice the loss.
        CameraDevice.getInstance().setTargetInView(null);
        frame();
        assertNotNull(merchPopUp());
        assertFalse(players.get(0).isPlaying());
        assertFalse(players.get(1).isPlaying());
    }

    /**
     * One frame is a single draw followed by running all main-looper work it queued.
     */
    private void frame() {
        renderer.onDrawFrame(null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The pop-up is a child of the viewer fragment, so this throws a NullPointerException if the
     * viewer is not showing.
     */
    private Object merchPopUp() {
        return controller.get().getSupportFragmentManager().findFragmentByTag("RoarViewerFragment")
                .getChildFragmentManager().findFragmentByTag("MerchPopUpFragment");
    }
}
