/*
 * A TexturedObject with nothing added. It only passes the Transform and the reference size to the
 * parent constructor.
 */
package com.galtelix.roar.vuforia.renderer;

import com.galtelix.roar.model.roar.Transform;

public class PlainTexturedObject extends TexturedObject {

    private static final String TAG = "PlainTexturedObject";

    public PlainTexturedObject(Transform transform, float width, float height) {
        super(transform, width, height);
    }
}
