/*
 * Brings the viewer up over a fake marker, presses its skip button, and checks the pop-up that the
 * user's stage selects. skipToPopUp builds the activity, surface and target on its first call,
 * when passed null; a later call reuses them and only draws frames until skip appears again.
 * controller and renderer are the state shared by skipToPopUp and tearDown. The stage comes from
 * the process-wide instant-win flag and the stored user id, so tearDown resets the flag for later
 * tests.
 */
package com.galtelix.roar.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.FileProvider;

import com.galtelix.roar.render.FrameCaptureTask;
import com.galtelix.roar.render.VideoPlaybackRenderer;
import com.galtelix.roar.settings.PrefsHelper;
import com.galtelix.roar.ui.activities.MainActivity;
import com.galtelix.roar.ui.activities.WebviewActivity;
import com.galtelix.roar.ui.urls.UserStageUtils;
import com.smithworks.scanner.R;
import com.vuforia.CameraDevice;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;

/**
 * The pop-up the viewer's skip button brings for the user's stage, and what each offers.
 */
@RunWith(RobolectricTestRunner.class)
public class PopUpsTest {
    private ActivityController<MainActivity> controller;
    private VideoPlaybackRenderer renderer;

    /**
     * Runs every task queued on the main looper, including fragment transactions and posted
     * callbacks.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The scanner with the marker in front of the camera, frames drawn as the GL thread would,
     * until the viewer is open; then its skip button.
     */
    private MainActivity skipToPopUp(MainActivity activity) throws InterruptedException {
        // A non-null activity must be one this method built earlier, because the renderer field is
        // reused for it.
        if (activity == null) {
            Application app = RuntimeEnvironment.getApplication();
            PrefsHelper.setFirstLaunch(app, false);
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
            controller = Robolectric.buildActivity(MainActivity.class).setup();
            idle();
            activity = controller.get();
            renderer = ReflectionHelpers.getField(activity, "glRenderer");
            renderer.onSurfaceCreated(null, null);
            // The surface starts at 90 by 160; the instant-win test later doubles both sides.
            renderer.onSurfaceChanged(null, 90, 160);
            CameraDevice.getInstance().setTargetInView("bottle_750ML_plain_v3");
        }
        // Frames are drawn until the viewer's skip button exists, capped at 3000 rounds of 10 ms.
        for (int i = 0; i < 3000 && activity.findViewById(R.id.btn_skip) == null; i++) {
            renderer.onDrawFrame(null);
            idle();
            Thread.sleep(10);
        }
        assertNotNull(activity.findViewById(R.id.btn_skip));
        activity.findViewById(R.id.btn_skip).performClick();
        idle();
        return activity;
    }

    @After
    public void tearDown() {
        UserStageUtils.setIwFlow(false);
        CameraDevice.getInstance().setTargetInView(null);
        controller.pause().stop().destroy();
    }

    @Test
    public void instantWinSharesSnapshotPngByMailAndEndsTheFlow() throws Exception {
        UserStageUtils.setIwFlow(true);
        // FileProvider keeps the roots of its first use for the process; each test has its own.
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
        // The stored id starts as a different value, so its change to "winner" can signal that the
        // share has finished.
        PrefsHelper.setUserId(RuntimeEnvironment.getApplication(), "app-instance-1");
        MainActivity activity = skipToPopUp(null);
        // a frame captured before the surface grows (a rotation or a resize)
        FrameCaptureTask.BitmapCallback earlier = bitmap -> { };
        renderer.setCaptureCallback(earlier);
        // Drawing a frame with the callback set yields a capture at the old surface size before
        // the resize below.
        renderer.onDrawFrame(null);
        renderer.onSurfaceChanged(null, 180, 320);

        activity.findViewById(R.id.btn_take_screenshot).performClick();
        // The screenshot button only arms the capture; the frame drawn next is the one captured.
        renderer.onDrawFrame(null);
        // the frame becomes a bitmap off the GL thread, which then shares it
        for (int i = 0; i < 3000 && !"winner".equals(PrefsHelper.getUserId(activity)); i++) {
            Thread.sleep(10);
            idle();
        }
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertNotNull(chooser);
        // The chooser carries the real share intent in EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/png", share.getType());
        assertArrayEquals(new String[]{"winner@contest.example"}, share.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Brand Instant Win", share.getStringExtra(Intent.EXTRA_SUBJECT));
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream URI must come from the app's FileProvider authority.
        assertEquals("com.smithworks.scanner.fileprovider", stream.getAuthority());
        byte[] signature = new byte[4];
        // The snapshot is read back from the app's external files directory.
        try (InputStream in = new FileInputStream(new File(activity.getExternalFilesDir(null), "snapshot.png"))) {
            assertEquals(4, in.read(signature));
        }
        // These four bytes open the PNG file signature, so the saved file is a PNG and not just
        // named like one.
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, signature);
        // Sharing ends the instant-win flow by clearing the flag.
        assertFalse(UserStageUtils.getIwFlow());
        assertEquals("winner", PrefsHelper.getUserId(activity));
    }

    @Test
    public void merchClaimOpensMerchLinkAndTheNextPopUpIsSignUp() throws Exception {
        // the instant-win flag is process-wide; an earlier run may have left it on
        UserStageUtils.setIwFlow(false);
        MainActivity activity = skipToPopUp(null);
        // With the instant-win flag off, this first pass is in the merch stage.
        assertTrue(UserStageUtils.isMerchFlow(activity));

        activity.findViewById(R.id.btn_claim).performClick();
        // Claiming opens the merch link and leaves the merch stage.
        assertWebview(activity, "http://contest.example");
        assertFalse(UserStageUtils.isMerchFlow(activity));

        // close: the viewer closes, scanning starts again and the same marker brings the sign-up
        activity.findViewById(R.id.btn_close).performClick();
        idle();
        // Closing removes the viewer fragment entirely.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("RoarViewerFragment"));
        // Passing the existing activity skips setup and draws frames until the viewer reopens over
        // the same marker.
        skipToPopUp(activity);
        activity.findViewById(R.id.btn_claim).performClick();
        assertWebview(activity, "http://signup.example/home");
    }

    private static void assertWebview(MainActivity activity, String url) {
        // Each call consumes the next started activity, so every call checks a different intent.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebviewActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(url, intent.getStringExtra("extra.url"));
    }
}
