/*
 * Checked exception for a failed AR session step; getErrorMessage returns the same text as
 * getMessage.
 */
package com.galtelix.roar.vuforia;

/**
 * A failed step of the AR session (engine init, trackers, camera), with its message.
 */
public class VuforiaApplicationException extends Exception {

    public VuforiaApplicationException(String message) {
        super(message);
    }

    public String getErrorMessage() {
        return getMessage();
    }
}
