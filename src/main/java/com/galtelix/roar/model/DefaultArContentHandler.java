/*
 * Turns one RoarContentNew into a renderable AR scene plus its media players. start creates the
 * ArSceneRenderer sized by the marker crop, then in order wires the first video to a
 * TextureVideoPlayer, adds a spinning loader for the first model, prepares the first audio on the
 * main thread, and indexes buttons and texts as clickables. Video preparation is triggered when
 * the renderer hands a texture id to VideoPlaybackHandler, which builds the surface and posts the
 * prepare call to the main looper. lastPosition is shared by the ready callback and applyPlayback,
 * so a paused video is sought back to where it stopped.
 */
package com.galtelix.roar.model;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.ArrayMap;

import com.galtelix.roar.media.Playback.PlaybackCallback;
import com.galtelix.roar.media.audio.AudioPlayer;
import com.galtelix.roar.video.TextureVideoPlayer;
import com.galtelix.roar.model.roar.Audio;
import com.galtelix.roar.model.roar.BaseEntity;
import com.galtelix.roar.model.roar.Content;
import com.galtelix.roar.model.roar.Data;
import com.galtelix.roar.model.roar.IClickableRoarObject;
import com.galtelix.roar.model.roar.Marker;
import com.galtelix.roar.model.roar.Model;
import com.galtelix.roar.model.roar.Roar;
import com.galtelix.roar.model.roar.RoarContentNew;
import com.galtelix.roar.model.roar.Src;
import com.galtelix.roar.model.roar.Transform;
import com.galtelix.roar.model.roar.Video;
import com.galtelix.roar.ui.urls.SpanUtils;
import com.galtelix.roar.vuforia.render.ArSceneRenderer;
import com.galtelix.roar.vuforia.render.SceneRenderer;
import com.galtelix.roar.vuforia.renderer.MeshObject;
import com.galtelix.roar.vuforia.renderer.SpinningObject;
import com.galtelix.roar.vuforia.renderer.VideoObject;
import com.galtelix.roar.vuforia.render.texture.Texture;
import com.smithworks.scanner.R;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Builds the AR scene for one Roar item: the first video, a loader for the first model, the first
 * audio, and clickables keyed by index. start must run before getSceneRenderer, getArController
 * or getArDepth.
 */
public class DefaultArContentHandler implements ArContentHandler, ArSceneRenderer.Listener {
    private static final String TAG = "DefaultArContentHandler";

    /**
     * A weak reference does not keep the callback reachable, so each use checks both the reference
     * (null before setListener) and its target.
     */
    private WeakReference<PlaybackCallback> listener;

    private RoarContentNew roarContent;
    private AtomicBoolean busy = new AtomicBoolean();
    /**
     * Spinning loader added by setupModel; stays null when the content has no models.
     */
    private MeshObject loaderOverlay;
    private String cloudFrontPath;

    /**
     * videoPlayer and audioPlayer stay null when the content has no video or audio, which is why
     * every method touching them checks for null first.
     */
    private TextureVideoPlayer videoPlayer;
    private AudioPlayer audioPlayer;
    private ArSceneRenderer arController;
    /**
     * Keyed by each entity's index; a later put with the same index replaces the earlier one, so
     * the video entry can be overwritten by a button or text that shares its index.
     */
    private ArrayMap<Integer, IClickableRoarObject> clickables;

    /**
     * Resume point, written when the video becomes ready and on pauses, and read by
     * applyPlayback(false) to seek back.
     */
    private int lastPosition;

    /**
     * Private so instances come only from create, which hands them out as ArContentHandler.
     */
    private DefaultArContentHandler(String cloudFrontPath, RoarContentNew roarContentData) {
        this.roarContent = roarContentData;
        this.cloudFrontPath = cloudFrontPath;
    }

    @Override
    public SceneRenderer getSceneRenderer() {
        return getArController();
    }
    

    public static ArContentHandler create(String cloudFrontPath, RoarContentNew roarContent) {
        return new DefaultArContentHandler(cloudFrontPath, roarContent);
    }

    /**
     * Casts every entity to IClickableRoarObject, so an entry not implementing it throws
     * ClassCastException; null or empty lists are skipped. Requires the map created in start.
     */
    private void registerClickables(List<? extends BaseEntity> src) {
        if (src != null && !src.isEmpty()) {
            final int N = src.size();
            BaseEntity clickable;

            for (int i = 0; i < N; i++) {
                clickable = src.get(i);
                clickables.put(clickable.getIndex(), (IClickableRoarObject) clickable);
            }
        }
    }

    /**
     * Only the first video is used. findRenderable must return a VideoObject for that video's
     * index, since the result is cast and used directly in the callbacks below.
     */
    private void setupVideo(final Context context, final Marker marker, final Content arContent) {
        final List<Video> videos = arContent.getVideos();
        if (videos != null && !videos.isEmpty()) {
            videoPlayer = new TextureVideoPlayer();
            Video video = videos.get(0);
            clickables.put(video.getIndex(), video);
            final VideoObject videoObject = (VideoObject) arController.findRenderable(video.getIndex());

            videoPlayer.setPlaybackCallbacks(new PlaybackCallback() {
                @Override
                public void onReady() {
                    if (listener != null) {
                        PlaybackCallback callback = listener.get();
                        if (callback != null)
                            callback.onReady();
                    }
                    // Recording the position here gives applyPlayback a resume point even before
                    // any pause has happened.
                    lastPosition = videoPlayer.getCurrentPosition();
                    videoObject.setVisible(true);
                }

                @Override
                public void onEnded() {
                    final PlaybackCallback callback = listener != null ? listener.get() : null;
                    if (callback != null) callback.onEnded();
                }
            });
            // Kept hidden until onReady turns it visible, so the object is not shown before the
            // player reports ready.
            videoObject.setVisible(false);
            // The renderer calls this with a texture id, which is what creates the surface and
            // starts preparation.
            videoObject.setCallback(new VideoPlaybackHandler(context, video, videoPlayer));

            // Registers for onComplete; this only happens when a video exists.
            arController.setListener(this);
        }
    }

    @Override
    public void start(Context context) {
        // Null content throws, while a null Roar just returns, leaving arController null so
        // getArDepth and getSceneRenderer are not usable.
        if (roarContent == null) {
            throw new UnsupportedOperationException();
        }

        Roar roarData = roarContent.getRoar();
        if (roarData == null) return;

        final Content arContent = roarData.getArContent();
        final Marker marker = roarData.getMarker();
        // The renderer is sized by the marker crop, so the marker and its crop must be non-null;
        // the CloudFront path comes from the Roar, not from the constructor argument.
        arController = new ArSceneRenderer(context, roarData.getCloudFrontPath(), arContent, marker.getCrop().getWidth(), marker.getCrop().getHeight());
        // Created before the setup calls because setupVideo and registerClickables write into it.
        clickables = new ArrayMap<>();

        setupVideo(context, marker, arContent);
        // Must follow the renderer creation above because setupModel reads getArDepth from it.
        setupModel(context, marker, arContent);
        setupAudio(context, arContent, roarContent.getRoar().getCloudFrontPath());
        registerClickables(arContent.getButtons());
        registerClickables(arContent.getTexts());
    }

    /**
     * Only the first model is used, and only its transform_2 placement; the model itself is
     * represented by a loader.
     */
    private void setupModel(final Context context, final Marker marker, final Content arContent) {
        List<Model> models = arContent.getModels();
        if (models != null && !models.isEmpty()) {
            final Model model = models.get(0);

            float targetWidth = marker.getCrop().getWidth();
            float targetHeight = marker.getCrop().getHeight();

            Transform loaderTransform = new Transform(model.getTransform_2());
            // This first copy only yields the side length: a 200 by 120 transform gives a 120 by
            // 120 loader.
            float size = Math.min(loaderTransform.getHeight(), loaderTransform.getWidth());

            Resources res = context.getResources();
            final Drawable loaderDrawable = res.getDrawable(R.drawable.video_loader_shape);

            // A Drawable draws nothing until bounds are set, so it is sized to its intrinsic
            // dimensions.
            loaderDrawable.setBounds(0, 0, loaderDrawable.getIntrinsicWidth(), loaderDrawable.getIntrinsicHeight());

            // square, unrotated loader placed just in front of the scene
            loaderTransform = new Transform(model.getTransform_2());
            loaderTransform.setRotX(0);
            loaderTransform.setRotY(0);
            loaderTransform.setRotZ(0);

            loaderTransform.setWidth(size);
            loaderTransform.setHeight(size);
            loaderTransform.propScale(loaderTransform.getScale());
            loaderTransform.setDepth(1f);
            // With a renderer depth of 10 the loader sits at z 11.5.
            loaderTransform.setZ(getArDepth() + 1.5f);

            loaderOverlay = new SpinningObject(loaderTransform, targetWidth, targetHeight);

            Texture loaderTexture = new Texture();
            loaderTexture.setDrawable(loaderDrawable);
            loaderOverlay.addTexture(loaderTexture);

            arController.addRenderable(loaderOverlay);
        }
    }

    /**
     * Only the first audio is used. Preparation is posted to the main looper, so audioPlayer
     * exists at once but may not be prepared yet when pause is called.
     */
    private void setupAudio(final Context context, final Content arContent, final String cloudFrontPath) {
        final List<Audio> audios = arContent.getAudios();
        if (audios != null && !audios.isEmpty()) {
            audioPlayer = new AudioPlayer();
            Audio audio = audios.get(0);
            final Data audioData = audio.getData();
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // The audio data URL is combined with the CloudFront base path passed in from
                    // start.
                    String audioPath = SpanUtils.resolveUrl(cloudFrontPath, audioData.getSrc().getDataUrl());
                    audioPlayer.prepare(context, audioPath, true, audioData.isAutorepeat(), 0);
                    // The cast applies before the division, so it is float division: a max volume
                    // of 45 gives 0.45.
                    audioPlayer.setVolume((float) audioData.getMaxVolume() / 100);
                }
            });
        }
    }

    public ArSceneRenderer getArController() {
        return arController;
    }
    

    /**
     * Renderer callback, registered only in setupVideo. The state is read once, in state 3 the
     * texture id is also queried, and the same value goes to onVideoState.
     */
    @Override
    public void onComplete() {
        if (videoPlayer != null) {
            int state = videoPlayer.getPlayerState();
            if (state == 3) {
                videoPlayer.getTextureId();
            }
            onVideoState(state);
        }
    }

    /**
     * true records the position and pauses. false pauses and seeks back to lastPosition in states
     * 0, 1, 2 and 4, or records the position and pauses in state 3; any other state is left alone.
     * Example: paused at 12000 in state 2, false seeks to 12000.
     */
    public void applyPlayback(final boolean playPause) {
        if (videoPlayer != null) {
            if (playPause) {
                lastPosition = videoPlayer.getCurrentPosition();
                videoPlayer.pause();
            } else {
                if (videoPlayer.getPlayerState() == 1 ||
                        videoPlayer.getPlayerState() == 4 ||
                        videoPlayer.getPlayerState() == 2 ||
                        videoPlayer.getPlayerState() == 0) {
                    videoPlayer.pause();

                    if (videoPlayer.getPlayerState() == 0) {
                        // a player in state 0 starts over from the beginning
                        lastPosition = 0;
                    }

                    videoPlayer.seekTo(lastPosition);
                    // Re-reading after the seek stores where the player actually landed.
                    lastPosition = videoPlayer.getCurrentPosition();
                } else if (videoPlayer.getPlayerState() == 3) {
                    lastPosition = videoPlayer.getCurrentPosition();
                    videoPlayer.pause();
                }
            }
        }
    }

    @Override
    public void pause() {
        // Video first, then audio; each is skipped when absent.
        applyPlayback(true);
        if (audioPlayer != null) {
            audioPlayer.pause();
        }
    }

    @Override
    public boolean isVideoFinished() {
        // Finished means player state 6; content without video always reports false.
        return videoPlayer != null && videoPlayer.getPlayerState() == 6;
    }

    @Override
    public void setListener(PlaybackCallback callback) {
        // Even a null callback is wrapped, so listener is non-null afterwards but get() may return
        // null.
        this.listener = new WeakReference<>(callback);
    }

    /**
     * Dereferences arController, so start must already have created it.
     */
    public float getArDepth() {
        return arController.getDepth();
    }

    @Override
    public int getContentType() {
        return 2;
    }

    private void onVideoState(int state) {
        switch (state) {
            default:
                break;
        }
    }

    /**
     * Static, so it holds no implicit reference to the outer handler; it bridges the renderer's
     * texture events to the player.
     */
    private static class VideoPlaybackHandler implements VideoObject.Callback {

        private final Context context;
        private final Video video;
        private final TextureVideoPlayer player;
        private final Handler handler;

        public VideoPlaybackHandler(Context context, Video video, TextureVideoPlayer player) {
            this.context = context;
            this.video = video;
            this.player = player;
            // Bound to the main looper, so prepare runs on the main thread whichever thread
            // delivers onTextureReady.
            handler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);

                    switch (msg.what) {
                        case 1: {
                            // msg.obj is the Data sent by onTextureReady. Unlike audio, the video
                            // data URL is passed to prepare as is, without joining it to the
                            // CloudFront path.
                            Data data = (Data) msg.obj;
                            Src src = data.getSrc();
                            player.prepare(VideoPlaybackHandler.this.context, src.getDataUrl(), data.isAutoplay(), data.isAutorepeat(), 0);
                        } break;
                    }
                }
            };
        }

        @Override
        public void onTextureReady(int textureId) {
            // The surface is created synchronously before the prepare message is posted, so it
            // exists when prepare runs.
            player.createSurfaceTexture(textureId);
            Message.obtain(handler, 1, video.getData()).sendToTarget();
        }

        @Override
        public void onReset() {
            // Reset frees the player; a later onTextureReady creates the surface on the same
            // released instance.
            player.release();
        }
    }
}
