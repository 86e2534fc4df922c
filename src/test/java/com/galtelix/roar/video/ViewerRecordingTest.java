/*
 * Runs MainActivity under Robolectric with a pass-through H.264 encoder and drives the GL renderer
 * by hand, checking recording, the time limit, muting and a recorder whose output file cannot be
 * opened. Each test registers the encoder with ShadowMediaCodec first, then openViewer builds the
 * activity and draws frames until the viewer fragment appears. openViewer stores the controller
 * and renderer fields that the tests and tearDown use. The encoder's callback counts frames and
 * bytes, and the tests compare those counts with the length of temp.mp4 in the files dir.
 * Time-dependent cases advance the paused main looper's clock with idleFor rather than waiting.
 */
package com.galtelix.roar.video;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.galtelix.roar.render.VideoPlaybackRenderer;
import com.galtelix.roar.settings.PrefsHelper;
import com.galtelix.roar.ui.activities.MainActivity;
import com.galtelix.roar.ui.activities.PreviewRecordedVideoActivity;
import com.galtelix.roar.ui.views.RecordProgressView;
import com.smithworks.scanner.R;
import com.vuforia.CameraDevice;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The viewer's controls as a user runs them: recording the AR view into a video and opening its
 * preview, the time limit, muting and unmuting with the microphone permission; and a recording
 * whose file cannot be opened.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewerRecordingTest {
    /**
     * Byte size of one 1920×1080 frame at 1.5 bytes per pixel: 1920 × 1080 × 3 / 2 = 3,110,400.
     */
    private static final int FULL_HD_FRAME = 1920 * 1080 * 3 / 2;
    /**
     * Written by the encoder callback and read by the assertions; JUnit makes a new instance for
     * each test, so both counters start at zero.
     */
    private final AtomicInteger framesEncoded = new AtomicInteger();
    private final AtomicLong bytesEncoded = new AtomicLong();
    private ActivityController<MainActivity> controller;
    /**
     * Read from MainActivity's private glRenderer field by reflection in openViewer, so the tests
     * can call the GL callbacks themselves.
     */
    private VideoPlaybackRenderer renderer;

    /**
     * The device's H.264 encoder: input buffers of the given size; it passes frames through and
     * counts them.
     */
    private void encoder(int bufferSize) {
        // Input and output buffers get the same size, so out.put(in) always has room for the whole
        // input.
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(bufferSize, bufferSize,
                (in, out) -> {
                    // An empty input buffer, as at the end of a stream, is not counted as a frame,
                    // and it adds 0 to the byte count.
                    if (in.hasRemaining()) {
                        framesEncoded.incrementAndGet();
                    }
                    bytesEncoded.addAndGet(in.remaining());
                    out.put(in);
                }));
    }

    private static void idle() {
        // Runs everything already posted to the main looper without moving its clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The scanner with the marker in front of the camera, frames drawn as the GL thread would,
     * until the viewer is open.
     */
    private MainActivity openViewer() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        // Marks the first launch as done, so the activity starts as it would on a later launch.
        PrefsHelper.setFirstLaunch(app, false);
        // The camera is granted before setup(), because setup() runs the activity through
        // onCreate, onStart and onResume.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        MainActivity activity = controller.get();
        renderer = ReflectionHelpers.getField(activity, "glRenderer");
        // GL callbacks get null GL arguments; only the 1080×1920 surface size is passed.
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 1080, 1920);
        CameraDevice.getInstance().setTargetInView("bottle_750ML_plain_v3");
        // Waits at most 3000 rounds of 10 ms, about 30 seconds. The real sleep gives time to work
        // done off the main thread, and idle() runs whatever that work posts back.
        for (int i = 0; i < 3000 && activity.getSupportFragmentManager()
                .findFragmentByTag("RoarViewerFragment") == null; i++) {
            renderer.onDrawFrame(null);
            idle();
            Thread.sleep(10);
        }
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("RoarViewerFragment"));
        return activity;
    }

    @After
    public void tearDown() {
        // Clears the marker so that the next test starts with nothing in view.
        CameraDevice.getInstance().setTargetInView(null);
        // controller is null when a test never called openViewer, as in the last test.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    private static void assertPreviewOf(MainActivity activity, File video) {
        // getNextStartedActivity removes the intent it returns, so each started activity can be
        // checked only once.
        Intent preview = shadowOf(activity).getNextStartedActivity();
        assertEquals(PreviewRecordedVideoActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals(Uri.fromFile(video), preview.getData());
    }

    @Test
    public void recordStartStopWritesFramesDrawnAndOpensPreview() throws Exception {
        encoder(FULL_HD_FRAME);
        MainActivity activity = openViewer();
        View record = activity.findViewById(R.id.record_btn);

        // The first click starts recording and the second stops it; idle() lets the main-thread
        // work of each click finish.
        record.performClick();
        idle();
        assertTrue(activity.getScreenRecorder().isRecording());
        // Three frames drawn while recording must reach the encoder as exactly three frames.
        for (int i = 0; i < 3; i++) {
            renderer.onDrawFrame(null);
        }
        record.performClick();
        idle();

        assertFalse(activity.getScreenRecorder().isRecording());
        File video = new File(activity.getFilesDir(), "temp.mp4");
        assertEquals(3, framesEncoded.get());
        assertTrue(video.length() > 0);
        // The file holds exactly the bytes the encoder passed through, so its length equals
        // bytesEncoded.
        assertEquals(bytesEncoded.get(), video.length());
        assertPreviewOf(activity, video);
    }

    @Test
    public void timeLimitStopsRecordingAndOpensPreview() throws Exception {
        encoder(FULL_HD_FRAME);
        MainActivity activity = openViewer();
        activity.findViewById(R.id.record_btn).performClick();
        idle();
        renderer.onDrawFrame(null);

        // one second after the limit the record button is clicked for the user
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(RecordProgressView.TIME_LIMIT_MS + 900));
        assertTrue(activity.getScreenRecorder().isRecording());
        // the limit itself is seen on the bar's next 40 ms tick
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));

        assertFalse(activity.getScreenRecorder().isRecording());
        assertPreviewOf(activity, new File(activity.getFilesDir(), "temp.mp4"));
    }

    @Test
    public void stopTappedJustAfterTheTimeLimitStartsNoNewRecording() throws Exception {
        encoder(FULL_HD_FRAME);
        MainActivity activity = openViewer();
        View record = activity.findViewById(R.id.record_btn);
        record.performClick();
        idle();
        renderer.onDrawFrame(null);
        // Moves the clock to 100 ms past the limit: the limit has been seen, but its scheduled
        // click has not yet run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(RecordProgressView.TIME_LIMIT_MS + 100));

        // the user stops before the click the limit scheduled
        record.performClick();
        // The next 1000 ms pass the time of the scheduled click. Recording must stay off and the
        // button unselected, so that click must not start a new recording.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertFalse(activity.getScreenRecorder().isRecording());
        assertFalse(record.isSelected());
    }

    @Test
    public void unmuteAsksForMicrophoneThroughRationale() throws Exception {
        MainActivity activity = openViewer();
        View mute = activity.findViewById(R.id.menu_mute_sound_btn);
        // without the microphone permission the viewer starts muted
        assertTrue(mute.isSelected());

        // Without the permission, the click shows a Snackbar whose action asks for the microphone.
        mute.performClick();
        idle();
        View action = activity.findViewById(android.support.design.R.id.snackbar_action);
        assertNotNull(action);
        action.performClick();
        // The action requests the permission with code 3443. The viewer stays muted until a grant
        // arrives.
        assertEquals(3443, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertTrue(mute.isSelected());

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The grant is granted in the shadow and the result is delivered by hand, because
        // Robolectric answers no permission dialog.
        activity.onRequestPermissionsResult(3443, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_GRANTED});
        mute.performClick();
        assertFalse(mute.isSelected());

        mute.performClick();
        assertTrue(mute.isSelected());
        // The default passed is true, so false here proves that muting wrote the preference.
        assertFalse(PrefsHelper.getBoolean(activity, "AUDIO_RECORD_ENABLED", true));
    }

    @Test
    public void aFileThatCannotBeOpenedLeavesFramesToTheCaller() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A recorder built without an activity, passing null as its second argument.
        ScreenRecorder recorder = new ScreenRecorder(app, null);

        // a file that cannot be opened: the start is only logged
        File blocked = new File(new File(app.getFilesDir(), "temp.mp4"), "child");
        assertTrue(blocked.mkdirs());
        recorder.startRecording();
        idle();
        assertFalse(recorder.isRecording());
        // so the caller draws the frames itself
        assertFalse(recorder.drawFrame(org.junit.Assert::fail));
    }
}
