/*
 * Opens the system share chooser for a recorded video, attaching the file through the app's
 * FileProvider content URI together with a localized message and title.
 */
package com.galtelix.roar.settings;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v4.content.FileProvider;

import com.smithworks.scanner.R;

import java.io.File;

public class ShareHelper {

    public static final void shareVideo(@NonNull Activity activity, @NonNull  File file, String userId) {
        final String text = buildShareMessage(activity, userId);
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        // The authority must match a provider declared by the app, and the file must lie under one
        // of its configured paths, or getUriForFile throws IllegalArgumentException.
        final Uri uriForFile = FileProvider.getUriForFile(activity, "com.smithworks.scanner.fileprovider", file);
        shareIntent.setType("video/avc");
        shareIntent.putExtra(Intent.EXTRA_STREAM, uriForFile);
        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
        shareIntent.putExtra(Intent.EXTRA_TITLE, activity.getString(R.string.share_title_default));
        activity.startActivity(Intent.createChooser(shareIntent, activity.getString(R.string.action_share)));
    }

    private static String buildShareMessage(@NonNull Activity activity, String userId) {
        return activity.getString(R.string.share_message);
    }
}
