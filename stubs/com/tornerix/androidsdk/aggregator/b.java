// Stand-in for the DMP/ad SDK (not served): its event aggregator. Page views and events go to no
// vendor's servers; in debug mode they reach the debug log.
package com.tornerix.androidsdk.aggregator;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.tornerix.androidsdk.g.d;

/**
 * Tracks nothing until a(Context, String, c, boolean) starts it with a valid config id.
 */
public class b {

    private static final String TAG = b.class.getSimpleName();

    private static volatile String configId;
    private static volatile boolean debug;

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
    }

    /**
     * Tracks a page view; the attributes only reach the debug log.
     */
    public static void a(String page, Bundle pageAttributes, Bundle userAttributes) {
        if (configId == null) {
            Log.w(TAG, "Not started, page view dropped: " + page);
            return;
        }
        if (debug) {
            Log.d(TAG, "Page view " + page + " " + pageAttributes + " " + userAttributes);
        }
    }

    public static void a(String event, Bundle attributes) {
        if (configId == null) {
            Log.w(TAG, "Not started, event dropped: " + event);
            return;
        }
        if (debug) {
            Log.d(TAG, "Event " + event + " " + attributes);
        }
    }
}
