/*
 * Base of every content element. It holds the parsed transform and data plus an index that the
 * scene fills in after parsing. Subclasses add only their kind and, in some cases, extra fields.
 */
package com.galtelix.roar.model.roar;

/**
 * One element of the AR content: where it sits (transform) and what it shows (data). The index
 * is not read from the JSON; the scene sets it to the hashCode of the element's scene object.
 */
public class BaseEntity {
    /**
     * Stays 0 until setIndex runs.
     */
    private int index;
    private Transform transform;
    private Data data;

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public Transform getTransform() {
        return transform;
    }

    public void setTransform(Transform transform) {
        this.transform = transform;
    }

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }
}
