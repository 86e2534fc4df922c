/*
 * A content element with a second Transform beside the inherited one; the second gives the flat
 * placement used while the model loads.
 */
package com.galtelix.roar.model.roar;

/**
 * A 3D model. transform_2 is the flat area it takes on the marker, where the loader spins.
 */
public class Model extends BaseEntity {
    private Transform transform_2;

    public Transform getTransform_2() {
        return transform_2;
    }

    public void setTransform_2(Transform transform_2) {
        this.transform_2 = transform_2;
    }
}
