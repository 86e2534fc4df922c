// Stand-in for the AR engine SDK (not served): a camera video mode.
package com.vuforia;

public class VideoMode {
    private final int width;
    private final int height;
    private final float framerate;

    VideoMode(int width, int height, float framerate) {
        this.width = width;
        this.height = height;
        this.framerate = framerate;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public float getFramerate() {
        return framerate;
    }
}
