// Stand-in for the AR engine SDK (not served): the frame loop. begin() takes the camera frame and
// runs the tracker on it.
package com.vuforia;

import java.util.ArrayList;
import java.util.List;

public class Renderer {
    private static final Renderer INSTANCE = new Renderer();
    private int videoBackgroundTexture;

    public static Renderer getInstance() {
        return INSTANCE;
    }

    /**
     * Starts a frame. Its state holds one result for the target in front of the running camera
     * when the object tracker runs and an active data set holds that name, none otherwise; the
     * registered update callback gets the same state.
     */
    public State begin() {
        List<TrackableResult> results = new ArrayList<>();
        String name = CameraDevice.getInstance().getTargetInView();
        ObjectTracker tracker = (ObjectTracker) TrackerManager.getInstance().getTracker(ObjectTracker.getClassType());
        if (Vuforia.isRunning() && name != null && tracker != null && tracker.isStarted()) {
            ImageTarget target = tracker.findActiveTarget(name);
            if (target != null) {
                results.add(new TrackableResult(target, facingPose(target)));
            }
        }
        State state = new State(results);
        Vuforia.notifyUpdate(state);
        return state;
    }

    public void end() {
    }

    /**
     * The GL texture that updateVideoBackgroundTexture fills with the camera image.
     */
    public void setVideoBackgroundTexture(int textureId) {
        videoBackgroundTexture = textureId;
    }

    /**
     * Puts the current camera image into the video background texture; false while no texture is
     * set or the camera is off. The stand-in camera has no picture, so the texture keeps its
     * content.
     */
    public boolean updateVideoBackgroundTexture() {
        return videoBackgroundTexture != 0 && Vuforia.isRunning() && CameraDevice.getInstance().isRunning();
    }

    /**
     * The target held face-on in the centre of the view, at twice its width from the lens.
     */
    private static Matrix34F facingPose(ImageTarget target) {
        float distance = 2 * target.getSize().getData()[0];
        Matrix34F pose = new Matrix34F();
        pose.setData(new float[]{1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, distance});
        return pose;
    }
}
