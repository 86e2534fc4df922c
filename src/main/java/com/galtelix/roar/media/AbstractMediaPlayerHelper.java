/*
 * Drives a PlayerEngine made by a subclass and tracks a coarse state code alongside it. prepare
 * creates the engine held paused. The first ready event then either starts playback or parks it at
 * position 1, depending on autoPlay. A pause asked for before that point is remembered and applied
 * at the ready event. Engine calls in prepare, reset, seekTo, pause and getCurrentPosition take
 * playerLock; the state checks before them and the engine event handlers do not.
 */
package com.galtelix.roar.media;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.galtelix.roar.media.player.PlayerEngine;

import java.util.concurrent.locks.ReentrantLock;

public abstract class AbstractMediaPlayerHelper implements PlayerListener {

    private PlayerEngine player = null;

    // Player states: 1 paused, 3 started, 5 unprepared, 6 error
    private int playerState = 5;

    /**
     * Copied from prepare; read only at the first ready event.
     */
    private boolean autoPlay = false;
    /**
     * Set by pause while state is 5 or 6 and consumed at the next ready event; prepare, reset,
     * errors and a refused seekTo clear it.
     */
    private boolean pauseRequested;
    /**
     * True between creating an engine in prepare and its first ready event.
     */
    private boolean pendingPlay;

    private int startPosition = -1;
    private int seekOffset = 0;

    private ReentrantLock playerLock = null;

    private Playback.PlaybackCallback playbackCallbacks;

    public AbstractMediaPlayerHelper() {
        playerLock = new ReentrantLock();
    }

    public void setPlaybackCallbacks(Playback.PlaybackCallback callbacks) {
        this.playbackCallbacks = callbacks;
    }


    /**
     * Only READY and ENDED are handled; other engine states leave everything unchanged.
     */
    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        switch (playbackState) {
            case PlayerEngine.STATE_READY:
                if (pauseRequested) {
                    // A pending pause wins over autoPlay: the player is parked at position 1,
                    // paused, and the first-ready flag is dropped.
                    player.seekTo(1);
                    player.setPlayWhenReady(false);
                    playerState = 1;
                    pauseRequested = false;
                    pendingPlay = false;
                    return;
                }

                if (pendingPlay) {
                    if (autoPlay) {
                        player.setPlayWhenReady(true);
                        if (playbackCallbacks != null) {
                            playbackCallbacks.onReady();
                        }
                        playerState = 3;
                    } else {
                        player.seekTo(1);
                        player.setPlayWhenReady(false);
                        playerState = 1;
                    }

                    pendingPlay = false;
                } else {
                    // Later ready events just apply the engine's own play flag.
                    player.setPlayWhenReady(playWhenReady);
                }

                break;
            case PlayerEngine.STATE_ENDED:
                // Reaching the end rewinds to position 1, pauses and sets state 1 before onEnded,
                // so a callback can restart playback with seekTo.
                player.seekTo(1);
                player.setPlayWhenReady(false);
                playerState = 1;

                if (playbackCallbacks != null) {
                    playbackCallbacks.onEnded();
                }

                break;
        }

    }

    @Override
    public void onPlayerError(Exception e) {
        pauseRequested = false;

        Log.e("AbsMediaPlayerHelper",
                "Error while opening the file. Unloading the media player ("
                        + e.getMessage() + ")");
        // reset sets state 5, which is then replaced by 6. Both states make seekTo, pause and
        // getCurrentPosition refuse until the next ready event after a new prepare.
        reset();
        playerState = 6;
    }

    /**
     * Releases an instance of a MediaPlayer.
     *
     * @return true if the player was released.
     */
    public boolean release() {
        this.reset();
        this.player = null;
        return true;

    }

    /**
     * Returns false for an empty url without touching any state. A new engine is built only when
     * none exists. With one already loaded it just logs, keeps the old autoPlay, updates
     * startPosition and returns true. The state code is left as is, so it moves to 1 or 3 only at
     * the first ready event.
     */
    public boolean prepare(Context context, String url, boolean autoPlay, boolean looping, int lastPosition) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }

        pauseRequested = false;

        playerLock.lock();
        if (playerState != 4 && player == null) {
            try {
                this.player = createPlayer(context, url, looping);

                player.setListener(this);
                // Held paused until the first ready event, which decides via autoPlay.
                player.setPlayWhenReady(false);

                this.autoPlay = autoPlay;
                pendingPlay = true;

            } catch (Exception e) {
                Log.e("AbsMediaPlayerHelper",
                        "Error while creating the MediaPlayer: " + e.toString());
                playerState = 6;

                // The lock is released on this early return too.
                playerLock.unlock();
                return false;
            }
        } else {
            Log.d("AbsMediaPlayerHelper", "Already loaded");
        }

        startPosition = lastPosition;

        playerLock.unlock();

        return true;
    }

    /**
     * Subclasses build the engine; a thrown exception makes prepare return false with state 6.
     */
    protected abstract PlayerEngine createPlayer(Context context, String url, boolean looping);

    /**
     * Reset an instance of a MediaPlayer.
     *
     * @return always <code>true</code>.
     */
    public boolean reset() {
        playerLock.lock();

        pauseRequested = false;

        if (player != null) {
            player.release();
            player = null;
        }

        playerLock.unlock();

        playerState = 5;

        return true;
    }

    public int getPlayerState() {
        return playerState;
    }

    /**
     * The argument is a position, with -1 meaning keep the current one. It refuses in states 5 and
     * 6; otherwise it starts playback and sets state 3. A failed seek is only logged; a failed
     * start returns false.
     */
    public boolean seekTo(int position) {
        // Example: seekTo(5000) in state 1 seeks to 5000, starts playback and sets state 3;
        // seekTo(-1) in state 1 resumes from the current position.
        if (playerState == 5 || playerState == 6) {
            Log.d("AbsMediaPlayerHelper",
                    "Cannot play this video if it is not ready");
            pauseRequested = false;
            return false;
        }

        playerLock.lock();

        if (position != -1) {
            try {
                player.seekTo(position);
            } catch (Exception e) {
                Log.e("AbsMediaPlayerHelper", "Could not seek to position");
            }
        } else if (playerState == 0) {
            try {
                player.seekTo(0);
            } catch (Exception e) {
                Log.e("AbsMediaPlayerHelper", "Could not seek to position");
            }
        }
        try {
            player.setPlayWhenReady(true);

        } catch (Exception e) {
            playerLock.unlock();
            Log.e("AbsMediaPlayerHelper", "Could not start playback");
            return false;
        }

        playerState = 3;

        playerLock.unlock();

        return true;
    }

    /**
     * Pauses playback of the video currently loaded in the media player.
     *
     * @return <code>true</code> if the player was paused, <code>false</code> if
     * not.
     */
    public boolean pause() {
        // Before the player is ready, the request is stored for the ready event and false is
        // returned.
        if (playerState == 5 || playerState == 6) {
            pauseRequested = true;
            return false;
        }

        boolean result = false;

        playerLock.lock();

        // A player that is loaded but not playing is left alone and false is returned.
        if (player != null && player.isPlaying()) {
            try {
                player.setPlayWhenReady(false);
            } catch (Exception e) {
                playerLock.unlock();
                Log.e("AbsMediaPlayerHelper", "Could not pause playback");
                return false;
            }
            playerState = 1;
            result = true;
        }

        playerLock.unlock();

        return result;
    }


    /**
     * Returns the current play position in the video being played.
     *
     * @return The current position of the video. If the player is not
     * prepared, then -1 is returned.
     */
    public int getCurrentPosition() {
        if (playerState == 5 || playerState == 6) {
            return -1;
        }

        int position = -1;

        playerLock.lock();

        if (player != null) {
            position = (int) player.getCurrentPosition();
        }

        playerLock.unlock();

        return position;
    }

    /**
     * May be null before prepare or after reset, release or an error.
     */
    public PlayerEngine getPlayer() {
        return player;
    }
}
