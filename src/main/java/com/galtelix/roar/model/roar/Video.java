/*
 * Extends BaseEntity with one int field; the -1 default stays when the parsed data sets no colour.
 */
package com.galtelix.roar.model.roar;

/**
 * A video drawn on a quad. chromaKeyColor is an ARGB int keyed out of the frames, or -1 for none.
 */
public class Video extends BaseEntity implements IClickableRoarObject {
    private int chromaKeyColor = -1;

    public int getChromaKeyColor() {
        return chromaKeyColor;
    }

    public void setChromaKeyColor(int chromaKeyColor) {
        this.chromaKeyColor = chromaKeyColor;
    }
}
