/*
 * Contract for one piece of AR content: start builds its scene, getSceneRenderer exposes it, and
 * playback events go to a listener.
 */
package com.galtelix.roar.model;

import android.content.Context;

import com.galtelix.roar.media.Playback;
import com.galtelix.roar.vuforia.render.SceneRenderer;

public interface ArContentHandler {

    int getContentType();

    void start(Context context);
    SceneRenderer getSceneRenderer();

    void setListener(Playback.PlaybackCallback callback);

    void pause();
    boolean isVideoFinished();
}
