/*
 * Declares one release hook, which ScreenRecorder.drawFrame invokes while recording a frame.
 */
package com.galtelix.roar.render;

public interface Releasable {
    void release();
}
