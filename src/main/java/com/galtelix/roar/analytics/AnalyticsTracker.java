/*
 * Static wrapper that forwards screen names and events to one shared FirebaseAnalytics instance.
 * init stores that instance in a static field that every other method reads, so calling them
 * before init throws NullPointerException. trackEvent turns the trailing details into named bundle
 * parameters, and logEvent writes a debug line before delegating to it.
 */
package com.galtelix.roar.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Arrays;

/**
 * Sends screens and events to Firebase Analytics. init runs once the application starts, before
 * any screen.
 */
public class AnalyticsTracker {

    private static final String TAG = AnalyticsTracker.class.getSimpleName();

    /**
     * Parameter names of the details that follow an event's name, in order.
     */
    private static final String[] PARAM_KEYS = {"ACTION", "LABEL"};

    private static FirebaseAnalytics analytics;

    public static void init(Context context) {
        analytics = FirebaseAnalytics.getInstance(context);
    }

    public static void trackScreen(Activity activity, String screenName) {
        analytics.setCurrentScreen(activity, screenName, null);
    }

    /**
     * An event named after its screen or subject, e.g. "SCANNER", with the action ("CLICK_ON")
     * and the label ("FLASH") as parameters, as far as they are given.
     */
    public static void trackEvent(String name, String... details) {
        Bundle params = new Bundle();
        // Each detail is keyed by its position: details[0] becomes ACTION and details[1] LABEL. A
        // third detail indexes past PARAM_KEYS and throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < details.length; i++) {
            params.putString(PARAM_KEYS[i], details[i]);
        }
        analytics.logEvent(name, params);
    }

    /**
     * The same event as trackEvent, also written to the debug log.
     */
    public static void logEvent(String name, String... details) {
        Log.d(TAG, name + " " + Arrays.toString(details));
        trackEvent(name, details);
    }
}
