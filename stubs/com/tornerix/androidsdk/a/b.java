// Stand-in for the DMP/ad SDK (not served): its configuration, as the SDK's error reporter
// (g.d) reads it.
package com.tornerix.androidsdk.a;

public class b {

    /**
     * Publisher id, sent as "pubid" with error reports.
     */
    public String a;

    /**
     * b, c and e: the SDK's own endpoints, as https://host/path; failed requests to them are
     * reported.
     */
    public String b;
    public String c;

    /**
     * Site name, sent as "site_name" with error reports.
     */
    public String d;

    public String e;
}
