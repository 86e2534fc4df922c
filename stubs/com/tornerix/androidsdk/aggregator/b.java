// Stand-in for the DMP/ad SDK (not served): its event aggregator. Page views and events are kept
// in memory for runs and tests to read instead of going to the vendor's servers.
package com.tornerix.androidsdk.aggregator;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;

import com.tornerix.androidsdk.g.d;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tracks nothing until a(Context, String, c, boolean) starts it with a valid config id.
 */
public class b {

    private static final String TAG = b.class.getSimpleName();

    private static volatile String configId;
    private static volatile boolean debug;
    private static final List<String> pageViews = new CopyOnWriteArrayList<>();
    private static final List<Pair<String, Bundle>> events = new CopyOnWriteArrayList<>();

    /**
     * Starts a new session for configId, which must pass the SDK's id check (d.a); a bad id leaves
     * the SDK stopped. Segments come from the vendor's servers, which this stand-in lacks, so
     * listener is never called.
     */
    public static synchronized void a(Context context, String configId, c listener, boolean debug) {
        if (!d.a(configId)) {
            Log.e(TAG, "Invalid config id: " + configId);
            return;
        }
        b.configId = configId;
        b.debug = debug;
        pageViews.clear();
        events.clear();
    }

    /**
     * Tracks a page view; the attributes only reach the debug log.
     */
    public static void a(String page, Bundle pageAttributes, Bundle userAttributes) {
        if (configId == null) {
            Log.w(TAG, "Not started, page view dropped: " + page);
            return;
        }
        pageViews.add(page);
        if (debug) {
            Log.d(TAG, "Page view " + page + " " + pageAttributes + " " + userAttributes);
        }
    }

    public static void a(String event, Bundle attributes) {
        if (configId == null) {
            Log.w(TAG, "Not started, event dropped: " + event);
            return;
        }
        events.add(Pair.create(event, attributes != null ? new Bundle(attributes) : new Bundle()));
        if (debug) {
            Log.d(TAG, "Event " + event + " " + attributes);
        }
    }

    /**
     * Stand-in hook for runs and tests: the config id of the running session, null until started.
     */
    public static String getConfigId() {
        return configId;
    }

    /**
     * Stand-in hook for runs and tests: the pages viewed in this session, oldest first.
     */
    public static List<String> getPageViews() {
        return new ArrayList<>(pageViews);
    }

    /**
     * Stand-in hook for runs and tests: the events of this session, oldest first.
     */
    public static List<Pair<String, Bundle>> getEvents() {
        return new ArrayList<>(events);
    }
}
