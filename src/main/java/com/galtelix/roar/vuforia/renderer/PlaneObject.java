/*
 * An abstract layer between MeshObject and the concrete textured and video quads. Its constructor
 * only forwards the Transform and the reference size.
 */
package com.galtelix.roar.vuforia.renderer;

import com.galtelix.roar.model.roar.Transform;
import com.vuforia.Vec2F;
import com.vuforia.Vec3F;

public abstract class PlaneObject extends MeshObject {

    private static final Vec3F ORIGIN = new Vec3F(0.0f, 0.0f, 0.0f);
    private static final Vec3F Z_AXIS = new Vec3F(0.0f, 0.0f, 1.0f);
    private static final Vec2F SCRATCH_UV = new Vec2F();

    public PlaneObject(Transform transform, float width, float height) {
        super(transform, width, height);
    }
}
