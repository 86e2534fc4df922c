/*
 * Connects the image loader's callbacks to one Texture: a finished load hands the bitmap over, and
 * a failure only logs.
 */
package com.galtelix.roar.vuforia.render.loading;

import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;

import com.galtelix.roar.vuforia.render.texture.Texture;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

/**
 * Hands an image loaded by the image loader to its texture, which the GL thread then uploads. A
 * failed load leaves the texture waiting, so it is never drawn.
 */
public class TextureLoadListener extends SimpleImageLoadingListener {
    private static final String TAG = "TextureLoadListener";

    private final Texture texture;

    public TextureLoadListener(Texture texture) {
        this.texture = texture;
    }

    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
        // setBitmap copies the pixels into the texture's own buffer and moves its status to
        // pending upload (0).
        texture.setBitmap(loadedImage);
    }

    @Override
    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
        // Nothing else changes, so the texture keeps waiting; only the URI and the cause go to the
        // log.
        Log.e(TAG, "Failed to load " + imageUri, failReason.getCause());
    }
}
