/*
 * Holds texture state that passes from an image-loading thread to the GL thread. setBitmap writes
 * width, height and pixels before the volatile status, so a GL thread that reads status 0 first
 * also sees those fields. The GL side then reads them, fills textureIds and sets the later
 * statuses through setStatus.
 */
package com.galtelix.roar.vuforia.render.texture;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A scene object's texture: its GL name, its RGBA pixels and its status. An image texture waits
 * (status 2) until its pixels arrive; then it is pending upload (0) until the GL thread uploads it
 * (1). Status 3 marks it for removal.
 */
public class Texture {
    /**
     * One-slot array returned by reference, so a GL name written into it is seen by every holder.
     */
    private final int[] textureIds = new int[1];
    private volatile int status = 2;
    private int width;
    private int height;
    private ByteBuffer pixels;

    /**
     * Target 0 is a stream (video) texture: it gets no pixels, so it is pending upload at once.
     */
    public void setTarget(int target) {
        if (target == 0) {
            status = 0;
        }
    }

    /**
     * Takes the bitmap's pixels and queues the texture for upload.
     */
    public void setBitmap(Bitmap bitmap) {
        // Sized from getByteCount: a 256x128 ARGB_8888 bitmap gives 256*128*4 = 131072 bytes.
        ByteBuffer buffer = ByteBuffer.allocateDirect(bitmap.getByteCount()).order(ByteOrder.nativeOrder());
        bitmap.copyPixelsToBuffer(buffer);
        // copyPixelsToBuffer leaves the position at the end; rewinding lets the upload read from
        // byte 0.
        buffer.rewind();
        width = bitmap.getWidth();
        height = bitmap.getHeight();
        pixels = buffer;
        // Written last, because this volatile write is what publishes the fields set above.
        status = 0;
    }

    /**
     * Draws the drawable at its bounds' size and takes the result as the pixels.
     */
    public void setDrawable(Drawable drawable) {
        Rect bounds = drawable.getBounds();
        // The bounds must be non-empty, since createBitmap rejects a zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(bounds.width(), bounds.height(), Bitmap.Config.ARGB_8888);
        drawable.draw(new Canvas(bitmap));
        setBitmap(bitmap);
        // The pixels now live in the direct buffer, so the temporary bitmap can be recycled at
        // once.
        bitmap.recycle();
    }

    public int[] getTextureIds() {
        return textureIds;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public ByteBuffer getPixels() {
        return pixels;
    }
}
