/*
 * Writes a small file into internal storage, points shadow external storage at a mounted folder
 * that holds Movies, and opens the preview of that file. Share first asks for storage permission.
 * Once permission is held, it checks free space in Movies, copies the file off the main thread,
 * and then starts a chooser whose FileProvider URI points at the copy. The StatFs figures each
 * test registers for Movies decide whether the copy happens or a low-space toast appears instead.
 */
package com.galtelix.roar.ui;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.Environment;
import android.view.View;
import android.support.v4.content.FileProvider;
import android.widget.VideoView;

import com.galtelix.roar.ui.activities.PreviewRecordedVideoActivity;
import com.smithworks.scanner.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The preview of a recorded video: play and pause, and sharing a copy saved to Movies.
 */
@RunWith(RobolectricTestRunner.class)
public class PreviewShareTest {
    /**
     * These bytes are written as the recording, and the shared copy is compared with them byte for
     * byte.
     */
    private static final byte[] VIDEO = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'};
    private Application app;
    private File movies;
    private PreviewRecordedVideoActivity activity;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // FileProvider keeps the roots of its first use for the process; each test has its own.
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
        // The recording sits in internal files, and the preview receives it as a file URI.
        File video = new File(app.getFilesDir(), "temp.mp4");
        try (FileOutputStream out = new FileOutputStream(video)) {
            out.write(VIDEO);
        }
        // a device with its shared storage mounted, holding the public folders and Movies
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Setting the public directory to the storage root makes Movies resolve to a folder under
        // it.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        movies = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        // Movies has to exist so StatFs figures can be registered for it and list() returns an
        // array.
        movies.mkdirs();
        activity = Robolectric.buildActivity(PreviewRecordedVideoActivity.class,
                PreviewRecordedVideoActivity.createIntent(app, Uri.fromFile(video), "app")).setup().get();
    }

    /**
     * Share is found by its visible text, not by an id; the first match is clicked, and an empty
     * search throws.
     */
    private void clickShare() {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, app.getString(R.string.action_share),
                View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    @Test
    public void playPauseAndShareWithStoragePermission() throws Exception {
        VideoView video = activity.findViewById(R.id.video);
        View play = activity.findViewById(R.id.play_btn);
        // The first click plays the video and hides the button; the second pauses it and shows the
        // button again.
        play.performClick();
        assertTrue(video.isPlaying());
        assertEquals(View.GONE, play.getVisibility());
        play.performClick();
        assertFalse(video.isPlaying());
        assertEquals(View.VISIBLE, play.getVisibility());

        clickShare();
        // Without the storage permission, Share only sends a request.
        assertEquals(1122, shadowOf(activity).getLastRequestedPermission().requestCode);
        // The permission dialog's intent is consumed here so that the next read sees only what the
        // share starts.
        shadowOf(activity).getNextStartedActivity(); // the permission dialog

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Movies gets 100000 blocks with 50000 free and available, well above the amount the space
        // check needs.
        ShadowStatFs.registerStats(movies, 100000, 50000, 50000);
        clickShare();

        // the share waits for the copy, which runs off the main thread
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // Nothing has started right after the click, which shows the copy runs asynchronously.
        assertNull(chooser);
        // The loop polls up to 3000 times at 10 ms, idling the main looper so the posted share can
        // run.
        for (int i = 0; i < 3000 && chooser == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            chooser = shadowOf(activity).getNextStartedActivity();
        }
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.smithworks.scanner.fileprovider", stream.getAuthority());
        // The copy's file name is the URI's last path segment, inside Movies.
        File copy = new File(movies, stream.getLastPathSegment());
        assertArrayEquals(VIDEO, Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void tooLittleSpaceShowsMessageAndSharesNothing() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // 2815 blocks of 4 KiB are just under the 11 MiB a share needs
        ShadowStatFs.registerStats(movies, 100000, 2815, 2815);
        // Permission is already held, so this click goes straight to the space check.
        clickShare();

        assertEquals(app.getString(R.string.error_not_enough_memory_on_sd_card_msg),
                ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Movies stays empty, so the failed check left no partial copy.
        assertEquals(0, movies.list().length);
    }
}
