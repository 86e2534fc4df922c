/*
 * Turns an RGBA pixel buffer read back from OpenGL into an upright Bitmap on a worker thread and
 * hands it to a callback. run copies the buffer into a bitmap and flips it vertically, because
 * glReadPixels returns rows starting at the bottom. It then makes a mutable copy, recycles the two
 * intermediate bitmaps and calls the callback only if the callback is still reachable.
 */
package com.galtelix.roar.render;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import java.lang.ref.WeakReference;
import java.nio.IntBuffer;

public class FrameCaptureTask implements Runnable {

    private IntBuffer pixels;

    private final int width, height;

    /**
     * Held weakly so a pending capture does not keep the receiver alive; if the receiver has been
     * collected, the finished bitmap is dropped.
     */
    private final WeakReference<BitmapCallback> callbackRef;

    public FrameCaptureTask(BitmapCallback callback, int width, int height, IntBuffer pixels) {
        this.pixels = pixels;

        this.width = width;
        this.height = height;

        callbackRef = new WeakReference<>(callback);
    }
    @Override
    public void run()
    {
        Bitmap bitmap =Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        pixels.rewind();

        bitmap.copyPixelsFromBuffer(pixels);

        pixels.clear();

        Matrix matrix = new Matrix();
        matrix.setScale(1, -1);

        Bitmap flipped = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);

        bitmap.recycle();

        Bitmap copy = flipped.copy(Bitmap.Config.ARGB_8888, true);

        flipped.recycle();

        BitmapCallback callback = callbackRef.get();

        if(callback != null){
            callback.onBitmapReady(copy);
        }
    }

    public interface BitmapCallback {
        void onBitmapReady(Bitmap bitmap);
    }
}
