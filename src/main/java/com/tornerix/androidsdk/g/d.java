/*
 * Static helpers for the SDK: regex checks for ids and hosts, and error reports for failed
 * requests. a(config) stores the configuration, and a() registers three of its URL strings. a(URL,
 * String) reports only failures whose https host-and-path form is registered. It reports through
 * c, which sends to the endpoint that d(String) must set first.
 */
package com.tornerix.androidsdk.g;

import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.tornerix.androidsdk.aggregator.n;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class d {

    private static final String TAG = d.class.getSimpleName();
    /**
     * 8 to 10 letters, digits, hyphens or underscores, e.g. "abcd-123" matches and "abc" does not.
     */
    private static final Pattern ID_PATTERN = Pattern.compile("^[a-zA-Z0-9-_]{8,10}$");

    /**
     * One or more dot-ended labels of 1 to 63 letters, digits or hyphens, none starting or ending
     * with a hyphen, then the fixed domain in the pattern, in any letter case.
     */
    private static final Pattern HOST_PATTERN = Pattern.compile("^((?!\\-)[a-zA-Z0-9\\-]{1,63}(?<!-)\\.)+(krxd\\.net)$",
            Pattern.CASE_INSENSITIVE);

    private static String endpointUrl;

    /**
     * Concurrent set, so registration and lookups on different threads need no extra locking.
     */
    private static Set<String> reportedUrls = new ConcurrentSkipListSet<>();

    private static final Set<Integer> ACCEPTED_STATUS_CODES =
            new HashSet<>(Arrays.asList(
                    204, 202
            ));

    private static com.tornerix.androidsdk.a.b config = new com.tornerix.androidsdk.a.b();

    /**
     * Adds without clearing, so URLs from an earlier configuration stay registered.
     */
    public static void a() {
        if (config != null) {
            reportedUrls.add(config.c);
            reportedUrls.add(config.b);
            reportedUrls.add(config.e);
        }
    }

    /**
     * Does not register the new configuration's URLs; a() must be called again for that.
     */
    public static void a(com.tornerix.androidsdk.a.b config) {
        d.config = config;
    }

    public static void a(URL url, String message) {
        if (config != null) {

            String urlString = String.format("https://%s%s", url.getHost(), url.getPath());

            if (reportedUrls.contains(urlString)) {
                String errors = String.format("Error executing request %s : %s", url, message);
                c(errors);
            }
        }
    }

    public static boolean a(final String id) {
        if (id == null || id.isEmpty()) {
            return false;
        }

        Matcher matcher = ID_PATTERN.matcher(id);
        return matcher.matches();
    }

    /**
     * host must be non-null; only empty is rejected before matching.
     */
    public static boolean b(final String host) {
        if (host.isEmpty()) {
            return false;
        }

        Matcher matcher = HOST_PATTERN.matcher(host);
        return matcher.matches();
    }

    public static void c(String errors) {
        Bundle data = new Bundle();
        data.putString("pubid", config.a);
        data.putString("site_name", config.d);
        data.putString("errors", errors);
        data.putString("browser_bucket", "android_app");
        data.putString("lang", Locale.getDefault().getLanguage());

        data.putString("android_device", Build.MODEL);
        data.putString("android_manufacturer", Build.MANUFACTURER);
        data.putString("android_os", "Android_" + Integer.toString(Build.VERSION.SDK_INT));

        data.putString("krux_sdk_version", "4.3.0");

        // endpointUrl is set only by d(String) and stays null until then.
        final String fullEndpointUrl = b.a(endpointUrl, data);
        final URL endpointUrlObj;

        // A result from b.a that is not a valid URL, or a status field that is not a number, is
        // only logged; other exceptions propagate.
        try {
            endpointUrlObj = new URL(fullEndpointUrl);
            f response = n.a().a(endpointUrlObj);

            // Only 204 and 202 count as accepted; any other code is logged with response.b.
            final Integer resultCode = Integer.parseInt((String) response.a);
            if (!ACCEPTED_STATUS_CODES.contains(resultCode)) {
                Log.e(TAG, String.format("Status code returned from jslog.gif is incorrect: %s.", response.b));
            }

        } catch (final MalformedURLException | NumberFormatException e) {
            Log.e(TAG, String.format("Unable to Log to Krux: %s", e.getMessage()));
        }

    }

    public static void d(final String endpointHost) {
        endpointUrl = String.format("https://%s/%s", endpointHost, "jslog.gif");
    }
}
