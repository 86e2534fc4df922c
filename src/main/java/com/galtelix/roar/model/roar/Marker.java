/*
 * Holds only the crop rectangle of the printed marker, stored as a Transform read from the content
 * data.
 */
package com.galtelix.roar.model.roar;

/**
 * The printed marker the content sits on. crop is the marker area whose width and height size
 * the scene.
 */
public class Marker {
    private Transform crop;

    public Transform getCrop() {
        return crop;
    }

    public void setCrop(Transform crop) {
        this.crop = crop;
    }
}
