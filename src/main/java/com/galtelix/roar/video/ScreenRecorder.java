/*
 * Records GL output to temp.mp4 in the app's files directory through VideoRecorder. Start and stop
 * requests are posted to a Handler and run on the looper of the thread that built this object.
 * drawFrame runs once per frame on the GL thread, renders the scene through a Releasable and
 * passes the frame source to the encoder. Three atomic flags coordinate the two threads: a stop
 * that arrives mid-frame is deferred through pendingStop and issued at the end of drawFrame.
 * resetEncoder must run before drawFrame records, because encoder is null until then.
 */
package com.galtelix.roar.video;

import android.content.Context;
import android.graphics.Rect;
import android.net.Uri;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.galtelix.roar.render.Releasable;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.m4m.domain.Resolution;
import org.m4m.e;

public class ScreenRecorder {

    private static final String TAG = "ScreenRecorder";

    private final VideoRecorder recorder;
    private org.m4m.a.a.c encoder;
    private final org.m4m.a.a.b frameSource = new org.m4m.a.a.b(org.m4m.a.a.a.a());
    private final File outputFile;
    private boolean recordAudio;

    private final AtomicBoolean stopRequested = new AtomicBoolean(false);
    private final AtomicBoolean drawing = new AtomicBoolean(false);
    private final AtomicBoolean pendingStop = new AtomicBoolean(false);
    private final Rect viewport = new Rect();


    public Uri getRecordedVideoUri()
    {
        return Uri.fromFile(outputFile);
    }

    public ScreenRecorder(Context context, e listener) {
        if (listener == null)
            listener = defaultListener;

        this.recorder = new VideoRecorder(context, listener);
        outputFile = new File(context.getFilesDir(), "temp.mp4");
    }

    private e defaultListener = new e() {

        @Override
        public void a() {

        }

        @Override
        public void a(float progress) {

        }

        @Override
        public void a(Exception e) {

        }

        @Override
        public void b() {

        }

        @Override
        public void c() {

        }

        @Override
        public void d() {

        }
    };

    /**
     * Disposes of the previous encoder, if any, before creating a new one, so only one encoder
     * exists at a time.
     */
    public void resetEncoder() {
        if (encoder != null) {
            encoder.a();
            encoder = null;
        }

        encoder = new org.m4m.a.a.c();
    }

    public void configureEncoder(int width, int height, int frameRate) {
        if (this.recorder == null)
            return;

        this.recorder.configure(width, height, frameRate, 3000);
    }

    /**
     * The viewport takes the recorder's current width and height; the arguments only set the frame
     * source resolution.
     */
    public void setResolution(int width, int height) {
        frameSource.a(new Resolution(width, height));
        viewport.left = 0;
        viewport.top = 0;
        viewport.bottom = recorder.getHeight();
        viewport.right = recorder.getWidth();
    }

    public void setAudioEnabled(boolean enabled) {
        recordAudio = enabled;
    }

    public boolean isRecording() {
        return recorder.isRecording();
    }

    public void startRecording() throws IOException {
        // Deletes any earlier recording so the new one starts from an empty file.
        if(outputFile.exists())
            outputFile.delete();

        if (recorder == null)
            return;

        // Cleared before the start message is posted, so drawFrame stops refusing frames left over
        // from a previous stop.
        stopRequested.set(false);
        handler.sendEmptyMessage(MSG_START_RECORDING);
    }

    static final int MSG_STOP_RECORDING = 1;
    static final int MSG_START_RECORDING = 2;
    private final Handler handler = new Handler(){


        @Override
        public void dispatchMessage(Message msg) {
            // super.dispatchMessage runs first; the switch then handles both message kinds on the
            // handler's thread, and a failed start is only logged.
            super.dispatchMessage(msg);
            switch (msg.what){
                case MSG_START_RECORDING: {
                    try {
                        recorder.startRecording(outputFile.getPath(),recordAudio);
                    } catch (IOException e) {
                        Log.e(TAG, null, e);
                    }
                    break;
                }
                case MSG_STOP_RECORDING: {
                    recorder.stopRecording();
                    break;
                }
                default:
            }

        }
    };

    public void stopRecording() {
        // Does nothing unless a recording is in progress.
        if(recorder == null || !isRecording()) {
            return;
        }
        // a frame is being drawn, so the stop is deferred until it is done
        if (drawing.get()) {
            pendingStop.set(true);
        } else {
            stopRequested.set(true);
            handler.sendEmptyMessage(MSG_STOP_RECORDING);
        }
    }

    public boolean drawFrame(Releasable releasable) {
        // Once a stop has been requested, false tells the caller to render the frame itself.
        if(stopRequested.get()){
            return false;
        }
        boolean isRecording = recorder.isRecording();

        if (isRecording) {
            // Marks the frame as in progress, so a concurrent stopRecording defers its stop
            // instead of posting it mid-frame.
            drawing.set(true);
            frameSource.c();

            releasable.release();

            frameSource.d();
            encoder.a(frameSource.a());


            // beginFrame can refuse the frame; in that case nothing is cleared, drawn or ended for
            // the encoder.
            if(!stopRequested.get()&&recorder.beginFrame()){
                GLES20.glClear( GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

                // Uses the viewport from setResolution, so the encoded frame matches the
                // recorder's size.
                GLES20.glViewport(viewport.left, viewport.top, viewport.width(), viewport.height());

                encoder.a(frameSource.a());

                recorder.endFrame();
            }

            drawing.set(false);
        }

        if (pendingStop.get()) {
            stopRequested.set(true);
            pendingStop.set(false);
            handler.sendEmptyMessage(MSG_STOP_RECORDING);
            // Returning true after issuing the deferred stop keeps the caller from rendering this
            // frame a second time.
            isRecording = true;
        }
        return isRecording;
    }
}
