/*
 * Combines two package manager queries: the apps that handle a web view intent and, among them,
 * the ones that also offer the custom tabs service.
 */
package com.galtelix.roar.ui.urls;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.customtabs.CustomTabsService;

/**
 * Finds an installed browser that can show custom tabs.
 */
public class CustomTabsPackageFinder {

    /**
     * Returns the package of the first app that handles web links and also binds the custom tabs
     * service, or null when there is none.
     */
    public static String findPackage(Context context) {
        PackageManager packageManager = context.getPackageManager();
        // A sample web address, used only to list the apps registered for http links.
        Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.example.com"));
        for (ResolveInfo info : packageManager.queryIntentActivities(viewIntent, 0)) {
            Intent serviceIntent = new Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION);
            serviceIntent.setPackage(info.activityInfo.packageName);
            // The first match in query order wins. resolveService returns null for a package
            // without the service, and the loop then moves on to the next app.
            if (packageManager.resolveService(serviceIntent, 0) != null) {
                return info.activityInfo.packageName;
            }
        }
        return null;
    }
}
