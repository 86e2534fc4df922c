// Stand-in for the m4m GL capture library (not served): records GL frames (and the microphone)
// to an MP4 through MediaCodec and MediaMuxer.
package org.m4m;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.MediaRecorder;
import android.opengl.GLES20;
import android.util.Log;

import org.m4m.a.a.b;
import org.m4m.domain.Resolution;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Captures what is drawn between {@link #beginCaptureFrame()} and {@link #endCaptureFrame()} on
 * the GL thread: the frame is read back, turned into YUV 4:2:0 and encoded as H.264. With audio
 * on, a thread encodes the microphone as AAC. Both go into one MP4 file.
 */
public class GLCapture {

    private static final String TAG = "GLCapture";
    private static final String VIDEO_MIME = "video/avc";
    private static final String AUDIO_MIME = "audio/mp4a-latm";
    private static final int SAMPLE_RATE = 44100;
    private static final int AUDIO_BIT_RATE = 64000;
    private static final long TIMEOUT_US = 10000;
    private static final int END_OF_STREAM_TRIES = 100;

    private final e listener;
    private final Object muxerLock = new Object();

    private String targetFile;
    private int width;
    private int height;
    private int frameRate;
    private int bitRateKbps;
    private boolean audioEnabled;

    private volatile boolean started;
    private MediaMuxer muxer;
    private int tracksExpected;
    private int tracksAdded;
    private boolean muxerStarted;
    private MediaCodec videoCodec;
    private int videoTrack;
    private long startNanos;
    private long lastVideoPtsUs;
    private ByteBuffer pixels;
    private byte[] yuv;
    private b target;
    private boolean targetBound;
    private Thread audioThread;
    private volatile boolean audioRunning;

    public GLCapture(e listener) {
        this.listener = listener;
    }

    public void setTargetFile(String path) {
        targetFile = path;
    }

    /**
     * Frame size (even width and height), frames per second and bit rate in kbit/s.
     */
    public void setTargetVideoFormat(int width, int height, int frameRate, int bitRateKbps) {
        this.width = width;
        this.height = height;
        this.frameRate = frameRate;
        this.bitRateKbps = bitRateKbps;
    }

    /**
     * Whether the microphone is recorded too; needs RECORD_AUDIO.
     */
    public void setAudioEnabled(boolean enabled) {
        audioEnabled = enabled;
    }

    public boolean isStarted() {
        return started;
    }

    /**
     * Opens the file and the encoders. A failure leaves nothing open and is thrown.
     */
    public synchronized void start() throws IOException {
        if (started) {
            return;
        }
        try {
            muxer = new MediaMuxer(targetFile, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            MediaFormat format = MediaFormat.createVideoFormat(VIDEO_MIME, width, height);
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                    MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
            format.setInteger(MediaFormat.KEY_BIT_RATE, bitRateKbps * 1000);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
            videoCodec = MediaCodec.createEncoderByType(VIDEO_MIME);
            videoCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            videoCodec.start();
        } catch (IOException | RuntimeException e) {
            releaseVideo();
            throw e instanceof IOException ? (IOException) e : new IOException(e);
        }
        videoTrack = -1;
        tracksAdded = 0;
        tracksExpected = audioEnabled ? 2 : 1;
        muxerStarted = false;
        pixels = ByteBuffer.allocateDirect(width * height * 4);
        yuv = new byte[width * height * 3 / 2];
        startNanos = System.nanoTime();
        lastVideoPtsUs = 0;
        started = true;
        if (audioEnabled) {
            audioRunning = true;
            audioThread = new Thread(this::recordAudio, TAG + "-audio");
            audioThread.start();
        }
        listener.a();
    }

    /**
     * Binds the capture target at the video size; what is drawn until endCaptureFrame becomes the
     * next frame. False when not capturing. GL thread only.
     */
    public synchronized boolean beginCaptureFrame() {
        if (!started) {
            return false;
        }
        if (target == null) {
            target = new b(org.m4m.a.a.a.a());
        }
        Resolution size = target.b();
        if (size == null || size.width() != width || size.height() != height) {
            target.a(new Resolution(width, height));
        }
        target.c();
        targetBound = true;
        return true;
    }

    /**
     * Reads the frame back, unbinds the target and encodes the frame. A failure stops the capture
     * and goes to the listener. GL thread only.
     */
    public synchronized void endCaptureFrame() {
        if (!targetBound) {
            return;
        }
        pixels.clear();
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
        target.d();
        targetBound = false;
        if (!started) {
            return;
        }
        try {
            toYuv();
            long ptsUs = Math.max((System.nanoTime() - startNanos) / 1000, lastVideoPtsUs);
            int index = videoCodec.dequeueInputBuffer(TIMEOUT_US);
            // No free input buffer means the encoder is behind: the frame is dropped.
            if (index >= 0) {
                ByteBuffer input = videoCodec.getInputBuffer(index);
                input.clear();
                input.put(yuv);
                videoCodec.queueInputBuffer(index, 0, yuv.length, ptsUs, 0);
                lastVideoPtsUs = ptsUs;
            }
            videoTrack = drain(videoCodec, videoTrack, false);
            listener.a(lastVideoPtsUs / 1000000f);
        } catch (RuntimeException e) {
            finish(e);
        }
    }

    /**
     * Ends both streams and completes the file. Nothing happens when not capturing.
     */
    public void stop() {
        finish(null);
    }

    private synchronized void finish(Exception error) {
        if (!started) {
            return;
        }
        started = false;
        if (error == null) {
            listener.d();
        }
        Thread audio = audioThread;
        audioThread = null;
        audioRunning = false;
        if (audio != null) {
            try {
                audio.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        try {
            if (error == null) {
                int index = videoCodec.dequeueInputBuffer(TIMEOUT_US * END_OF_STREAM_TRIES);
                if (index >= 0) {
                    videoCodec.queueInputBuffer(index, 0, 0, lastVideoPtsUs,
                            MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    videoTrack = drain(videoCodec, videoTrack, true);
                }
            }
        } catch (RuntimeException e) {
            error = e;
        }
        error = error == null && !muxerStarted ? new IllegalStateException("the muxer never started") : error;
        try {
            releaseVideo();
        } catch (RuntimeException e) {
            if (error == null) {
                error = e;
            }
        }
        if (error != null) {
            listener.a(error);
        } else {
            listener.b();
        }
    }

    private void releaseVideo() {
        if (videoCodec != null) {
            videoCodec.release();
            videoCodec = null;
        }
        if (muxer != null) {
            synchronized (muxerLock) {
                try {
                    if (muxerStarted) {
                        muxer.stop();
                    }
                } finally {
                    muxer.release();
                    muxer = null;
                    muxerStarted = false;
                }
            }
        }
    }

    /**
     * Moves the encoder's output into the muxer. The first output is the encoder's format, which
     * adds its track; samples wait in the encoder until every track is added and the muxer runs.
     * With endOfStream the call waits for the encoder's last sample. Returns the track index.
     */
    private int drain(MediaCodec codec, int track, boolean endOfStream) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        int tries = 0;
        while (true) {
            synchronized (muxerLock) {
                if (track >= 0 && !muxerStarted && !endOfStream) {
                    return track;
                }
            }
            int index = codec.dequeueOutputBuffer(info, endOfStream ? TIMEOUT_US : 0);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!endOfStream || ++tries >= END_OF_STREAM_TRIES) {
                    return track;
                }
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                synchronized (muxerLock) {
                    track = muxer.addTrack(codec.getOutputFormat());
                    if (++tracksAdded == tracksExpected) {
                        muxer.start();
                        muxerStarted = true;
                    }
                }
            } else if (index >= 0) {
                ByteBuffer data = codec.getOutputBuffer(index);
                boolean config = (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0;
                synchronized (muxerLock) {
                    // Codec config is already in the track's format; a sample before the muxer
                    // runs (only at the end of a stream) has nowhere to go.
                    if (!config && info.size > 0 && muxerStarted) {
                        data.position(info.offset);
                        data.limit(info.offset + info.size);
                        muxer.writeSampleData(track, data, info);
                    }
                }
                codec.releaseOutputBuffer(index, false);
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    return track;
                }
            }
        }
    }

    /**
     * RGBA rows, bottom row first as GL reads them, to NV12 top row first: the Y plane, then U and
     * V interleaved for each 2x2 block (taken from its top-left pixel). BT.601 limited range.
     */
    private void toYuv() {
        int chroma = width * height;
        for (int row = 0; row < height; row++) {
            int source = (height - 1 - row) * width * 4;
            for (int col = 0; col < width; col++) {
                int r = pixels.get(source) & 0xff;
                int g = pixels.get(source + 1) & 0xff;
                int b = pixels.get(source + 2) & 0xff;
                source += 4;
                yuv[row * width + col] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                if ((row & 1) == 0 && (col & 1) == 0) {
                    int uv = chroma + (row / 2) * width + col;
                    yuv[uv] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                    yuv[uv + 1] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                }
            }
        }
    }

    /**
     * Audio thread: microphone PCM into the AAC encoder until the capture stops, then the end of
     * the stream. Time stamps follow the samples read. A failure ends the audio only and goes to
     * the listener.
     */
    private void recordAudio() {
        MediaCodec codec = null;
        AudioRecord record = null;
        int track = -1;
        try {
            MediaFormat format = MediaFormat.createAudioFormat(AUDIO_MIME, SAMPLE_RATE, 1);
            format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            format.setInteger(MediaFormat.KEY_BIT_RATE, AUDIO_BIT_RATE);
            codec = MediaCodec.createEncoderByType(AUDIO_MIME);
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();
            int minBuffer = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);
            record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(minBuffer, 8192));
            record.startRecording();
            long samples = 0;
            while (true) {
                boolean last = !audioRunning;
                int index = codec.dequeueInputBuffer(TIMEOUT_US);
                if (index >= 0) {
                    long ptsUs = samples * 1000000L / SAMPLE_RATE;
                    if (last) {
                        codec.queueInputBuffer(index, 0, 0, ptsUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        drain(codec, track, true);
                        break;
                    }
                    ByteBuffer input = codec.getInputBuffer(index);
                    input.clear();
                    int read = record.read(input, input.capacity());
                    if (read < 0) {
                        throw new IllegalStateException("AudioRecord read failed: " + read);
                    }
                    codec.queueInputBuffer(index, 0, read, ptsUs, 0);
                    samples += read / 2;
                }
                track = drain(codec, track, false);
            }
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "audio capture failed", e);
            synchronized (muxerLock) {
                // Without its audio track the file holds the video alone.
                if (track < 0 && --tracksExpected == tracksAdded && tracksAdded > 0) {
                    muxer.start();
                    muxerStarted = true;
                }
            }
            listener.a(e);
        } finally {
            if (record != null) {
                record.release();
            }
            if (codec != null) {
                codec.release();
            }
        }
    }
}
