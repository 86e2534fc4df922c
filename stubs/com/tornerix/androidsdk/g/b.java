// Stand-in for the DMP/ad SDK (not served): its URL builder.
package com.tornerix.androidsdk.g;

import android.net.Uri;
import android.os.Bundle;

public class b {

    /**
     * base with each entry of params added as a URL-encoded query parameter; a null value is sent
     * empty.
     */
    public static String a(String base, Bundle params) {
        Uri.Builder builder = Uri.parse(String.valueOf(base)).buildUpon();
        for (String key : params.keySet()) {
            Object value = params.get(key);
            builder.appendQueryParameter(key, value != null ? String.valueOf(value) : "");
        }
        return builder.build().toString();
    }
}
