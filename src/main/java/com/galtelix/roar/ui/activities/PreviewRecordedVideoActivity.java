/*
 * Plays a recorded video, passed as the intent data URI, with a toggle button and a share action.
 * On share, it checks that external storage is mounted, that write permission is held and that
 * more than 10 MB is free. It then copies the video into the public Movies folder, or a fallback
 * folder, under a timestamped name on a background thread, and passes the copy and the share URL
 * to ShareHelper. If the permission request is denied with no rationale due, it opens the app's
 * settings page instead.
 */
package com.galtelix.roar.ui.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;
import android.widget.VideoView;

import com.galtelix.roar.analytics.AnalyticsTracker;
import com.galtelix.roar.settings.ShareHelper;
import com.smithworks.scanner.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class PreviewRecordedVideoActivity extends AppCompatActivity {
    public static final String TAG = "PreviewRecordedVideoActivity";
    /**
     * Extra key written by createIntent and read back in onCreate.
     */
    private static final String SHARE_URL_PARAM = "SHARE_URL_PARAM";
    private View playButton;
    private Uri videoUri;
    private Toolbar toolbar;
    private Drawable background;
    private String shareUrl;
    private VideoView videoView;
    private SimpleDateFormat dateFormat;
    private String fileNamePrefix;

    /**
     * The video starts as soon as it is prepared, with the button hidden. The completion listener
     * shows the button again.
     */
    private MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            playButton.setVisibility(View.GONE);
            videoView.start();
        }
    };

    private MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            playButton.setVisibility(View.VISIBLE);
        }
    };
    /**
     * Set when no rationale was due at request time. If the permission is then denied and a
     * rationale is still not due, the app settings page opens.
     */
    private boolean noRationaleAtRequest;

    /**
     * Returns null for a null context. The video URI goes in as the intent data and the share URL
     * as an extra.
     */
    public static Intent createIntent(Context context, Uri videoFilePath, String shareUrl) {
        if (context == null) {
            return null;
        }
        Intent intent = new Intent(context, PreviewRecordedVideoActivity.class);
        intent.setData(videoFilePath);
        intent.putExtra(SHARE_URL_PARAM, shareUrl);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        com.tornerix.androidsdk.aggregator.b.a("RECORD_PREVIEW", null, null);
        AnalyticsTracker.trackScreen(this, "RECORD_PREVIEW");
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        // The drawable is kept in a field so onStart can make it opaque and onBackPressed can make
        // it transparent before leaving.
        background = getResources().getDrawable(R.drawable.background);
        findViewById(android.R.id.content).setBackgroundDrawable(background);
        setContentView(R.layout.activity_preview_share_video);
        playButton = findViewById(R.id.play_btn);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("");
        videoView = findViewById(R.id.video);
        videoUri = getIntent().getData();
        shareUrl = getIntent().getStringExtra(SHARE_URL_PARAM);
        videoView.setVideoURI(videoUri);
        videoView.setOnCompletionListener(completionListener);
        videoView.setOnPreparedListener(preparedListener);
        // Locale.US keeps ASCII digits in the time stamp. The pattern gives names like
        // prefix-yyyy-MM-dd-HH_mm_ss.mp4.
        dateFormat = new SimpleDateFormat("yyyy-MM-dd'-'HH_mm_ss", Locale.US);
        fileNamePrefix = getResources().getString(R.string.video_record_file_name_prefix);
    }

    @Override
    protected void onPause() {
        // The button is shown when pausing, so it matches the paused video on return.
        playButton.setVisibility(View.VISIBLE);
        videoView.pause();
        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();
        background.setAlpha(255);
    }

    public void clickOnPlayBtn(View v) {
        Bundle params = new Bundle();

        // Toggles playback and keeps the button visible only while the video is paused.
        if (videoView.isPlaying()) {
            playButton.setVisibility(View.VISIBLE);
            videoView.pause();
        } else {
            playButton.setVisibility(View.GONE);
            videoView.start();
        }
        params.putString("BUTTON", "PLAY_VIDEO");
        com.tornerix.androidsdk.aggregator.b.a("CLICK_ON", params);
    }

    public void clickOnShareBtn(View v) {
        Bundle params = new Bundle();

        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            // The early return skips the analytics event; the outcome is handled in
            // onRequestPermissionsResult.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_DENIED) {
                String[] permission = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};

                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permission[0])) {
                    noRationaleAtRequest = true;
                }
                ActivityCompat.requestPermissions(this, permission, 1122);
                return;
            } else {
                File saveDir = getSaveDirectory();
                StatFs stat = new StatFs(saveDir.getAbsolutePath());
                // Free bytes are block size times available blocks, and dividing by 1048576 (2^20)
                // gives whole megabytes. With 4096-byte blocks, 3000 free blocks give 12,288,000
                // bytes, which is 11 MB, so the share goes ahead; 2000 blocks give 7 MB and show
                // the error toast.
                long bytesAvailable = stat.getBlockSizeLong() *
                        stat.getAvailableBlocksLong();
                long megAvailable = bytesAvailable / 1048576;
                if (megAvailable > 10) {
                    saveAndShare(saveDir);
                } else {
                    Toast.makeText(this, R.string
                            .error_not_enough_memory_on_sd_card_msg, Toast.LENGTH_LONG).show();
                }
            }
        } else {
            Toast.makeText(this, R.string.error_sd_card_unavailable_msg, Toast.LENGTH_LONG).show();
        }
        params.putString("BUTTON", "SHARE_VIDEO");
        com.tornerix.androidsdk.aggregator.b.a("CLICK_ON", params);
    }


    /**
     * Prefers the public Movies directory. When it does not exist, falls back to a folder under
     * the external storage root and creates that folder if it is missing.
     */
    private File getSaveDirectory() {
        File result = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_MOVIES);
        // if files dir does not exist give the second chance with external
        if (!result.exists()) {
            result = new File(Environment.getExternalStorageDirectory(), "Example Movies");

            if (!result.exists()) {
                result.mkdir();
            }
        }
        return result;
    }

    /**
     * Copies the whole source with one channel transfer. try-with-resources closes both streams,
     * even when the copy throws.
     */
    public void copyFile(File src, File dst) throws IOException {
        try (FileInputStream inStream = new FileInputStream(src);
             FileOutputStream outStream = new FileOutputStream(dst)) {
            FileChannel inChannel = inStream.getChannel();
            FileChannel outChannel = outStream.getChannel();
            inChannel.transferTo(0, inChannel.size(), outChannel);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow takes the same path as back, so the background fade also happens.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A grant goes straight to saving and sharing. Otherwise the settings page opens, with
        // request code 2211, only when no rationale was due before or after the request. The flag
        // is reset after every result.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            saveAndShare(getSaveDirectory());
        } else if (permissions.length > 0
                && !ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0])) {
            if (noRationaleAtRequest) {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", getPackageName(), null);
                intent.setData(uri);
                startActivityForResult(intent, 2211);
            }
        }
        noRationaleAtRequest = false;
    }

    private void saveAndShare(final File saveDir) {
        // Names have one-second precision, so two shares within the same second map to the same
        // file, and the older one is deleted first.
        final File file = new File(saveDir, String.format(Locale.US, "%s-%s.mp4",
                fileNamePrefix, dateFormat.format(new Date())));
        if (file.exists()) {
            file.delete();
        }
        // The copy runs off the main thread; the share starts on the main thread once the copy is
        // done, and a failed copy is logged and told to the user instead.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The URI's path is used as a file path, so the data URI has to point to a
                    // local file.
                    copyFile(new File(videoUri.getPath()), file);
                    runOnUiThread(() -> ShareHelper.shareVideo(PreviewRecordedVideoActivity.this, file, shareUrl));
                } catch (IOException e) {
                    Log.e(TAG, null, e);
                    runOnUiThread(() -> Toast.makeText(PreviewRecordedVideoActivity.this,
                            R.string.error_video_copy_failed_msg, Toast.LENGTH_LONG).show());
                }
            }
        }).start();
    }

    @Override
    public void onBackPressed() {
        // Fades the background out before the activity leaves.
        background.setAlpha(0);
        super.onBackPressed();
    }
}
