/*
 * Mutable value holding an element's position, size, rotation and scale as read from the content
 * data. The copy constructor duplicates every field, so a caller can rescale or move a copy with
 * propScale or the setters while the parsed original stays intact. propScale takes its factor as
 * an argument and never reads the scale field.
 */
package com.galtelix.roar.model.roar;

/**
 * Place, size and turn of an element in marker units: x, y and z give its centre, rotX, rotY and
 * rotZ are degrees, and scale (1 when missing) is the factor propScale applies to the size.
 */
public class Transform {
    private float x;
    private float y;
    private float z;
    private float width;
    private float height;
    private float depth;
    private float rotX;
    private float rotY;
    private float rotZ;
    private float scale = 1f;

    /**
     * Every field starts at 0 except scale, which starts at 1.
     */
    public Transform() {
    }

    /**
     * A copy that can be changed without touching the original.
     */
    public Transform(Transform other) {
        // All ten fields are copied, scale included, so the copy matches the original until one of
        // them is changed.
        x = other.x;
        y = other.y;
        z = other.z;
        width = other.width;
        height = other.height;
        depth = other.depth;
        rotX = other.rotX;
        rotY = other.rotY;
        rotZ = other.rotZ;
        scale = other.scale;
    }

    /**
     * Multiplies width, height and depth by factor, so the proportions stay: 100 by 60 at 0.5
     * gives 50 by 30.
     */
    public void propScale(float factor) {
        // Position, rotation and scale are left unchanged and only the three extents change; for
        // example, depth 20 at factor 0.5 becomes 10.
        width *= factor;
        height *= factor;
        depth *= factor;
    }

    public float getX() {
        return x;
    }

    public void setX(float x) {
        this.x = x;
    }

    public float getY() {
        return y;
    }

    public void setY(float y) {
        this.y = y;
    }

    public float getZ() {
        return z;
    }

    public void setZ(float z) {
        this.z = z;
    }

    public float getWidth() {
        return width;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public float getHeight() {
        return height;
    }

    public void setHeight(float height) {
        this.height = height;
    }

    public void setDepth(float depth) {
        this.depth = depth;
    }

    public float getRotX() {
        return rotX;
    }

    public void setRotX(float rotX) {
        this.rotX = rotX;
    }

    public float getRotY() {
        return rotY;
    }

    public void setRotY(float rotY) {
        this.rotY = rotY;
    }

    public float getRotZ() {
        return rotZ;
    }

    public void setRotZ(float rotZ) {
        this.rotZ = rotZ;
    }

    public float getScale() {
        return scale;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }
}
