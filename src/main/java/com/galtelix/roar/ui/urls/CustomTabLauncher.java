package com.galtelix.roar.ui.urls;

import android.app.Activity;
import android.net.Uri;

import com.smithworks.scanner.R;

public class CustomTabLauncher {
    // Falls back to the in-app web view when no custom tabs browser is available
    public static void launchCustomTab(Activity activity, android.support.c.a tabsIntent, Uri uri, WebviewLauncher webviewLauncher) {
        // null means no browser supporting custom tabs was found.
        String packageName = CustomTabsPackageFinder.findPackage(activity);
        if (packageName == null) {
            // With no fallback launcher, the call does nothing.
            if (webviewLauncher != null) {
                webviewLauncher.openInWebview(activity, uri);
            }
            return;
        }
        tabsIntent.a.setPackage(packageName);
        tabsIntent.a(activity, uri);
    }

    public static void openUrl(Activity activity, String url) {
        android.support.c.a.a_2 builder = new android.support.c.a.a_2();
        builder.a(activity.getResources().getColor(R.color.colorPrimary));
        builder.b(-1);
        // Always passes a WebviewLauncher, so the URL opens in WebviewActivity when no custom tabs
        // browser exists.
        launchCustomTab(activity, builder.a(), Uri.parse(url), new WebviewLauncher());
    }
}
