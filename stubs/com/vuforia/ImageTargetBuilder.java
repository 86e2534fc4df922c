// Stand-in for the AR engine SDK (not served): the builder of user-defined targets. The stand-in
// camera gives it no frames to scan, so it reports no frame quality and no source.
package com.vuforia;

public class ImageTargetBuilder {

    public static final class FRAME_QUALITY {
        public static final int FRAME_QUALITY_NONE = -1;
    }

    ImageTargetBuilder() {
    }

    public int getFrameQuality() {
        return FRAME_QUALITY.FRAME_QUALITY_NONE;
    }

    public void stopScan() {
    }

    /**
     * The source of the last built target; none was built.
     */
    public TrackableSource getTrackableSource() {
        return null;
    }
}
