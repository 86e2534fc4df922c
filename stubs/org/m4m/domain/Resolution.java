// Stand-in for the m4m GL capture library (not served): a frame size in pixels.
package org.m4m.domain;

/**
 * Width and height of a frame.
 */
public class Resolution {

    private final int width;
    private final int height;

    public Resolution(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }
}
