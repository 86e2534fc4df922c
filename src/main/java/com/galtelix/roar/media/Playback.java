/*
 * Holds the callback a media helper fires when playback is ready or has ended.
 */
package com.galtelix.roar.media;

public final class Playback {
    public interface PlaybackCallback {
        void onEnded();

        void onReady();
    }
}
