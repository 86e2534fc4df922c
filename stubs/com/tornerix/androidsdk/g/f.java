// Stand-in for the DMP/ad SDK (not served): the outcome of one HTTP request.
package com.tornerix.androidsdk.g;

public class f {

    /**
     * The status code as text, e.g. "204"; "-1" when no response came.
     */
    public final String a;

    /**
     * The status message, or the failure's text when no response came.
     */
    public final String b;

    public f(String a, String b) {
        this.a = a;
        this.b = b;
    }
}
