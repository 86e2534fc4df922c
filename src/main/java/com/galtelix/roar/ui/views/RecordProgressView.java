/*
 * Progress bar view that times a recording. start resets the bar, notifies the callback and posts
 * a tick every 40 ms, and each tick recomputes progress from the start time and redraws. At the
 * limit the tick stops reposting but running stays true, so stop still has to be called to cancel
 * pending ticks, empty the bar and report the end.
 */
package com.galtelix.roar.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.smithworks.scanner.R;

/**
 * A bar that fills over the time limit of a recording. start and stop begin and end the
 * recording through the callback; reaching the limit is reported once, and the bar stays full
 * until stop.
 */
public class RecordProgressView extends View {

    /**
     * Longest recording, in milliseconds.
     */
    public static final long TIME_LIMIT_MS = 15000;
    /**
     * At 40 ms per tick, the 15 s limit takes about 375 redraws.
     */
    private static final long TICK_MS = 40;

    public interface Callback {
        void onTimeLimitReached();

        void onRecordingStarted();

        void onRecordingStopped();
    }

    private final Paint trackPaint = new Paint();
    private final Paint progressPaint = new Paint();
    private Callback callback;
    /**
     * Set by start and cleared only by stop, so a start after the limit is ignored until stop
     * runs.
     */
    private boolean running;
    private long startTime;
    private float progress;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // uptimeMillis does not advance in deep sleep, so the elapsed time counts only while
            // the device is awake.
            long elapsed = SystemClock.uptimeMillis() - startTime;
            // Capped at 1 so a late tick cannot overdraw. For example, 6000 ms gives 6000 / 15000
            // = 0.4, which draws the bar across 40% of the width.
            progress = Math.min(1f, elapsed / (float) TIME_LIMIT_MS);
            invalidate();
            if (elapsed >= TIME_LIMIT_MS) {
                if (callback != null) {
                    callback.onTimeLimitReached();
                }
            } else {
                postDelayed(this, TICK_MS);
            }
        }
    };

    public RecordProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        trackPaint.setColor(0x66FFFFFF);
        progressPaint.setColor(ContextCompat.getColor(context, R.color.sw_vodka_red_color));
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * Empties the bar and starts the recording and the clock. Ignored while running.
     */
    public void start() {
        if (running) {
            return;
        }
        running = true;
        startTime = SystemClock.uptimeMillis();
        progress = 0;
        invalidate();
        if (callback != null) {
            callback.onRecordingStarted();
        }
        postDelayed(tick, TICK_MS);
    }

    /**
     * Stops the clock and the recording and empties the bar. Ignored when not running.
     */
    public void stop() {
        if (!running) {
            return;
        }
        running = false;
        removeCallbacks(tick);
        progress = 0;
        invalidate();
        if (callback != null) {
            callback.onRecordingStopped();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawRect(0, 0, getWidth(), getHeight(), trackPaint);
        // The filled part grows from the left edge to width times progress, drawn over the
        // full-width track.
        canvas.drawRect(0, 0, getWidth() * progress, getHeight(), progressPaint);
    }
}
