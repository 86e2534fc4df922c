/*
 * Loads AR content on a background loader thread. It reads content.json from the given asset
 * folder, maps it with Jackson to RoarContentNew, wraps it in a DefaultArContentHandler and starts
 * it with the loader's context. Any failure is logged, and the loader then delivers null.
 */
package com.galtelix.roar.ui.loaders;

import android.content.Context;
import android.content.res.AssetManager;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Log;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.galtelix.roar.model.ArContentHandler;
import com.galtelix.roar.model.DefaultArContentHandler;
import com.galtelix.roar.model.roar.RoarContentNew;

import java.io.InputStream;

public class ContentLoader extends AsyncTaskLoader<ArContentHandler> {
    private final String assetPath;

    @Override
    public ArContentHandler loadInBackground() {
        return loadContent();
    }

    public ContentLoader(Context context, String assetPath) {
        super(context);
        this.assetPath = assetPath;
        Log.d("MPUnpackLoader", "VideoLoader: " + assetPath);
    }

    public ArContentHandler loadContent() {
        AssetManager assetManager = getContext().getAssets();
        ObjectMapper objectMapper = new ObjectMapper();
        ArContentHandler arContentHandler = null;
        // For assetPath "promo" the file opened is "promo/content.json"; try-with-resources closes
        // the stream even when parsing fails.
        try (InputStream inputStream = assetManager.open(assetPath + "/content.json")) {
            arContentHandler = DefaultArContentHandler.create("bottle_750ML_plain_v3", objectMapper.readValue(inputStream, RoarContentNew.class));
            // If start throws, the handler has already been assigned, so the created but unstarted
            // handler is returned.
            arContentHandler.start(getContext());
        } catch (Exception e) {
            Log.e("MPUnpackLoader", "loadInBackground: ", e);
        }
        return arContentHandler;
    }
}
