/*
 * Thin wrapper over GLCapture that keeps the output format in fields and hands it to the capture
 * only in startRecording, so configure never changes a recording already under way. isRecording
 * reads the capture's own started state rather than a field kept here.
 */
package com.galtelix.roar.video;

import android.content.Context;

import org.m4m.GLCapture;
import org.m4m.e;

import java.io.IOException;

/**
 * Records the GL frames that ScreenRecorder draws between beginFrame and endFrame to an MP4,
 * through the capture library. Configure and the frame calls run on the GL thread, start and stop
 * on the thread that owns the ScreenRecorder.
 */
public class VideoRecorder {

    // Portrait of the usual 1280x720 camera mode, used until configure gives the real size.
    private int width = 720;
    private int height = 1280;
    private int frameRate = 30;
    private int bitRateKbps = 3000;

    private final GLCapture capture;

    public VideoRecorder(Context context, e listener) {
        capture = new GLCapture(listener);
    }

    /**
     * Size of the recorded video in pixels, frames per second and bit rate in kbit/s. Applies from
     * the next recording on.
     */
    public void configure(int width, int height, int frameRate, int bitRateKbps) {
        this.width = width;
        this.height = height;
        this.frameRate = frameRate;
        this.bitRateKbps = bitRateKbps;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public boolean isRecording() {
        return capture.isStarted();
    }

    /**
     * Starts recording to the file at path, with the microphone when recordAudio is set. Throws
     * when the file or the encoders cannot be opened.
     */
    public void startRecording(String path, boolean recordAudio) throws IOException {
        // File and format are set on every call just before start, so each recording takes the
        // values current at that moment. For example, after configure(1080, 1920, 30, 4000) the
        // next file is 1080x1920 at 30 fps and 4000 kbit/s.
        capture.setTargetFile(path);
        capture.setTargetVideoFormat(width, height, frameRate, bitRateKbps);
        capture.setAudioEnabled(recordAudio);
        capture.start();
    }

    /**
     * Ends the recording and completes the file.
     */
    public void stopRecording() {
        capture.stop();
    }

    /**
     * True when a frame is to be recorded: what is drawn until endFrame goes into the video.
     */
    public boolean beginFrame() {
        // Callers pair a true result with endFrame once the frame has been drawn.
        return capture.beginCaptureFrame();
    }

    public void endFrame() {
        capture.endCaptureFrame();
    }
}
