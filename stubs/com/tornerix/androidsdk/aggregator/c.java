// Stand-in for the DMP/ad SDK (not served): the listener for the user's segments.
package com.tornerix.androidsdk.aggregator;

public interface c {

    void a(String segments);
}
