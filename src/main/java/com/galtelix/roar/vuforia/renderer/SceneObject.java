/*
 * Base for drawable scene items. It holds the textures list, the placement fields and the key
 * colour that subclasses read, and it drives each texture through its statuses. On each draw pass,
 * a status-0 texture triggers bindProgram, initBuffers and uploadTexture with the ratio of the
 * given size to the reference size. A status-3 texture is deleted from GL and removed from the
 * list. clearTextures deletes every texture name and empties the list. Both removal paths use
 * tryLock, so when the lock is busy the caller skips its work instead of waiting.
 */
package com.galtelix.roar.vuforia.renderer;

import com.galtelix.roar.render.ShaderManager;
import com.galtelix.roar.vuforia.render.texture.Texture;
import com.vuforia.Vec4F;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import static android.opengl.GLES20.glDeleteTextures;
import static android.opengl.GLES20.glFlush;

public abstract class SceneObject {

    private static final String TAG = "SceneObject";

    /**
     * The lock guards only removal from textures. addTexture and the loops in draw and render do
     * not take it.
     */
    private final ReentrantLock lock = new ReentrantLock();
    final List<Texture> textures = new ArrayList<>();
    /**
     * Only posZ gets the initial value 1, while posX and posY start at 0. MeshObject's constructor
     * overwrites all three.
     */
    float posX, posY, posZ = 1;
    float halfWidth, halfHeight;
    float scale = 1.0f;
    float rotX, rotY, rotZ;
    Vec4F color;
    private boolean visible = true;
    /**
     * The reference size comes from the constructor. draw divides the given size by it, so a width
     * of 1080 over a reference of 540 gives a factor of 2.
     */
    private float refWidth, refHeight;

    public SceneObject(float width, float height) {
        this.refWidth = width;
        this.refHeight = height;
        this.color = new Vec4F(1f, 1f, 1f, 1f);
    }

    public float getPosZ() {
        return posZ;
    }

    public void addTexture(final Texture texture) {
        textures.add(texture);
    }

    public static Buffer toFloatBuffer(final double[] values) {
        // The buffer takes four bytes per value, and each double is narrowed to float. The GLES20
        // pointer calls need a direct buffer.
        final ByteBuffer bb = ByteBuffer.allocateDirect(4 * values.length);
        bb.order(ByteOrder.LITTLE_ENDIAN);

        for (double value : values) {
            bb.putFloat((float) value);
        }

        ((Buffer) bb).rewind();

        // Rewinding to position 0 makes GL read from the first value. Without it, the position
        // would sit at the end after the puts.
        return bb;
    }

    public static Buffer toShortBuffer(final short[] values) {
        // Each index takes two bytes, so the six quad indices take 12 bytes.
        final ByteBuffer bb = ByteBuffer.allocateDirect(2 * values.length);
        bb.order(ByteOrder.LITTLE_ENDIAN);

        for (short value : values) {
            bb.putShort(value);
        }

        ((Buffer) bb).rewind();

        return bb;
    }

    /**
     * Only the GL texture name is deleted. The entry stays in textures and its status is
     * unchanged.
     */
    public void deleteTexture(final Texture texture) {
        glDeleteTextures(1, texture.getTextureIds(), 0);
        glFlush();
    }

    public void clearTextures() {
        // If draw holds the lock while removing an entry, the whole clear is skipped rather than
        // deferred.
        if (lock.tryLock()) {
            if (textures != null) {
                final int size = textures.size();

                for (int i = 0; i < size; i++) {
                    final Texture texture = textures.get(i);
                    deleteTexture(texture);
                }

                // All names are deleted before the list is emptied, so the size read before the
                // loop stays valid throughout it.
                textures.clear();
            }
            lock.unlock();
        }
    }

    public void draw(final ShaderManager shaderManager, final float width, final float height) {
        // textures.size() is read on each pass, unlike in render, because entries can be removed
        // inside this loop.
        for (int i = 0; i < textures.size(); i++) {
            final Texture texture = textures.get(i);

            int status = texture.getStatus();

            // 0: not uploaded yet
            if (status == 0) {
                bindProgram(shaderManager);
                initBuffers();

                // For example, a width of 1080 with refWidth 540 gives w = 2. uploadTexture then
                // multiplies position and half-size by these ratios.
                final float w = width / refWidth;
                final float h = height / refHeight;

                uploadTexture(texture, w, h);
            // 3: marked for removal
            } else if (status == 3) {
                // The entry is deleted and removed from the list only if the lock is free at this
                // moment; otherwise clearTextures, which holds it, deletes it.
                if (lock.tryLock()) {
                    deleteTexture(texture);
                    // The next entry moves into slot i, so i steps back to visit it.
                    textures.remove(i--);
                    lock.unlock();
                }

                if (textures.isEmpty()) {
                    return;
                }
            }
        }
    }

    public abstract void initBuffers();

    public abstract void bindProgram(final ShaderManager shaderManager);

    public abstract void uploadTexture(final Texture texture, final float w, final float h);

    public abstract void render(final boolean flipped, final float[] modelViewProjection);

    public abstract float[] computeMatrix(final float[] modelView, final float[] projectionMatrix);

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    @Override
    public String toString() {
        return String.valueOf(posZ);
    }

    public void setColor(final float[] color) {
        // The values are written into the existing Vec4F. MeshObject and VideoObject send its data
        // to the key colour uniform.
        this.color.setData(color);
    }
}
