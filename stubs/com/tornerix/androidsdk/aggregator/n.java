// Stand-in for the DMP/ad SDK (not served): its HTTP client, making real GET requests.
package com.tornerix.androidsdk.aggregator;

import com.tornerix.androidsdk.g.f;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class n {

    private static final int TIMEOUT_MILLIS = 15000;

    private static final n instance = new n();

    public static n a() {
        return instance;
    }

    /**
     * GETs url and returns the status code and message. An IO failure is returned, not thrown:
     * code -1 (HttpURLConnection's "no valid code") with the failure's text as the message.
     */
    public f a(URL url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            int code = connection.getResponseCode();
            return new f(Integer.toString(code), connection.getResponseMessage());
        } catch (IOException e) {
            return new f(Integer.toString(-1), e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
