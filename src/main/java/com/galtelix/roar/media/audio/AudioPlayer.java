/*
 * Audio-only player helper: gives the base helper a PlayerEngine built without a surface and adds
 * volume control on the loaded player.
 */
package com.galtelix.roar.media.audio;

import android.content.Context;

import com.galtelix.roar.media.AbstractMediaPlayerHelper;
import com.galtelix.roar.media.player.PlayerEngine;

/**
 * Plays the content's sound track: a player with no surface.
 */
public class AudioPlayer extends AbstractMediaPlayerHelper {

    @Override
    protected PlayerEngine createPlayer(Context context, String path, boolean looping) {
        // A null surface means no video output, and PlayerEngine.release then skips the surface
        // release.
        return new PlayerEngine(context, null, path, looping);
    }

    /**
     * From 0 (silent) to 1 (full); applies to the loaded player, if any.
     */
    public void setVolume(float volume) {
        PlayerEngine player = getPlayer();
        if (player != null) {
            player.setVolume(volume);
        }
    }
}
