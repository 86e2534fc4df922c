package com.galtelix.roar.ui.urls;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.galtelix.roar.ui.activities.WebviewActivity;

public class WebviewLauncher {
    /**
     * Passes the URI as a string in "extra.url", the extra that WebviewActivity reads for both its
     * title and the page to load.
     */
    public void openInWebview(Activity activity, Uri uri) {
        Intent intent = new Intent(activity, WebviewActivity.class);
        intent.putExtra("extra.url", uri.toString());
        activity.startActivity(intent);
    }
}
