/*
 * Wraps one MediaPlayer for a single file. The constructor sets the data source, registers this
 * object as every MediaPlayer listener and starts asynchronous preparation. Until onPrepared sets
 * the prepared flag, position queries return 0, seeks are dropped and play or pause requests are
 * only stored. Buffering info, completion and errors become listener calls, and release frees the
 * player and its surface, after which the MediaPlayer must not be used again.
 */
package com.galtelix.roar.media.player;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Surface;

/**
 * Plays one file with Android's MediaPlayer, preparing it at once in the background. A path
 * starting with "assets://" is opened from the app's assets; any other path or URI goes to the
 * MediaPlayer as is. States go to the listener as 2 buffering, 3 ready and 4 ended; failures go
 * to onPlayerError.
 */
public class PlayerEngine implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener {

    private static final String ASSETS = "assets://";

    public static final int STATE_BUFFERING = 2;
    public static final int STATE_READY = 3;
    public static final int STATE_ENDED = 4;

    private final MediaPlayer mediaPlayer = new MediaPlayer();
    private final Surface surface;
    private PlayerEventListener listener;
    private boolean playWhenReady;
    /**
     * Guards every call that MediaPlayer accepts only in its prepared states; release and onError
     * clear it again.
     */
    private boolean prepared;

    /**
     * surface is null for audio; the engine releases it with the player. Throws when the file
     * cannot be opened, after freeing the MediaPlayer.
     */
    public PlayerEngine(Context context, Surface surface, String path, boolean looping) {
        this.surface = surface;
        try {
            if (path.startsWith(ASSETS)) {
                // An asset is opened as an offset and length inside a descriptor rather than as a
                // path. try-with-resources closes the descriptor as soon as setDataSource returns.
                try (AssetFileDescriptor fd = context.getAssets().openFd(path.substring(ASSETS.length()))) {
                    mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
            } else {
                mediaPlayer.setDataSource(context, Uri.parse(path));
            }
        } catch (Exception e) {
            // The caller never receives an object it could release, so the native player, and any
            // given surface, are freed here before the constructor fails.
            release();
            throw new IllegalArgumentException("Cannot open " + path, e);
        }
        mediaPlayer.setSurface(surface);
        mediaPlayer.setLooping(looping);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnInfoListener(this);
        // Preparation finishes later in onPrepared, so the player is not ready when the
        // constructor returns.
        mediaPlayer.prepareAsync();
    }

    public void setListener(PlayerEventListener listener) {
        this.listener = listener;
    }

    /**
     * Starts or pauses once prepared; before that the flag is kept and applied when ready.
     */
    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
        if (!prepared) {
            return;
        }
        // The isPlaying checks stop repeated calls from restarting or re-pausing: start runs only
        // when stopped, and pause only when playing.
        if (playWhenReady && !mediaPlayer.isPlaying()) {
            mediaPlayer.start();
        } else if (!playWhenReady && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
    }

    public boolean isPlaying() {
        return prepared && mediaPlayer.isPlaying();
    }

    /**
     * Position in milliseconds; 0 before the player is ready.
     */
    public long getCurrentPosition() {
        return prepared ? mediaPlayer.getCurrentPosition() : 0;
    }

    /**
     * Ignored before the player is ready.
     */
    public void seekTo(int positionMs) {
        if (prepared) {
            mediaPlayer.seekTo(positionMs);
        }
    }

    /**
     * 0 is silent and 1 is full volume, on both channels.
     */
    public void setVolume(float volume) {
        mediaPlayer.setVolume(volume, volume);
    }

    public void release() {
        // prepared and the listener are cleared first, so no later guard passes and no callback
        // reaches the old listener.
        prepared = false;
        listener = null;
        mediaPlayer.release();
        if (surface != null) {
            surface.release();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // Re-runs the stored request now that prepared is true, so a setPlayWhenReady(true) made
        // before preparation starts playback at this point.
        setPlayWhenReady(playWhenReady);
        notifyState(STATE_READY);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        notifyState(STATE_ENDED);
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
            notifyState(STATE_BUFFERING);
        } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
            notifyState(STATE_READY);
        }
        return false;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // After an error the player counts as unprepared, so play, seek and position calls no
        // longer reach it.
        prepared = false;
        if (listener != null) {
            listener.onPlayerError(new Exception("MediaPlayer error " + what + " (" + extra + ")"));
        }
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void notifyState(int state) {
        if (listener != null) {
            // Each state carries the current play request; for example, ready with false means
            // prepared but paused.
            listener.onPlayerStateChanged(playWhenReady, state);
        }
    }

    /**
     * Receives the player's state changes and errors on the thread that made the player.
     */
    public interface PlayerEventListener {
        void onPlayerStateChanged(boolean playWhenReady, int playbackState);

        void onPlayerError(Exception e);
    }
}
