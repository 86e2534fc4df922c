/*
 * Opens a URL in a custom tab styled with the app's primary color, or in the app's own web view
 * screen when no package supporting custom tabs is found.
 */
package com.galtelix.roar.ui.urls;

import android.app.Activity;
import android.graphics.Color;
import android.net.Uri;

import com.smithworks.scanner.R;

public class CustomTabLauncher {
    // Falls back to the in-app web view when no custom tabs browser is available
    public static void launchCustomTab(Activity activity, android.support.customtabs.CustomTabsIntent tabsIntent, Uri uri, WebviewLauncher webviewLauncher) {
        String packageName = CustomTabsPackageFinder.findPackage(activity);
        if (packageName == null) {
            if (webviewLauncher != null) {
                webviewLauncher.openInWebview(activity, uri);
            }
            return;
        }
        // Pinning the intent to the found package makes the tab open in that browser rather than
        // in a default chosen by the system.
        tabsIntent.intent.setPackage(packageName);
        tabsIntent.launchUrl(activity, uri);
    }

    /**
     * Always passes a new WebviewLauncher, so this path still shows the URL when no custom tabs
     * package exists.
     */
    public static void openUrl(Activity activity, String url) {
        android.support.customtabs.CustomTabsIntent.Builder builder = new android.support.customtabs.CustomTabsIntent.Builder();
        builder.setToolbarColor(activity.getResources().getColor(R.color.colorPrimary));
        builder.setSecondaryToolbarColor(Color.WHITE);
        launchCustomTab(activity, builder.build(), Uri.parse(url), new WebviewLauncher());
    }
}
