/*
 * Runs ContentLoader's loadInBackground directly on the test thread for every folder a stage can
 * pick, and inspects the handler it returns. For each folder, it clears the image cache and the
 * player list, checks that each entity kind maps to its renderable class by index, then calls
 * updateTracking at 200 by 300 while idling the main looper until every texture has status 1 and
 * both players play. The other tests drive AudioPlayer directly, with a scheduled playback error
 * or an engine subclass that throws on demand, and drive VideoObject with its lock held by a
 * second thread.
 */
package com.galtelix.roar.ui.loaders;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Looper;

import com.galtelix.roar.media.audio.AudioPlayer;
import com.galtelix.roar.media.player.PlayerEngine;
import com.galtelix.roar.model.DefaultArContentHandler;
import com.galtelix.roar.model.roar.BaseEntity;
import com.galtelix.roar.model.roar.Content;
import com.galtelix.roar.model.roar.RoarContentNew;
import com.galtelix.roar.model.roar.Transform;
import com.galtelix.roar.render.ShaderManager;
import com.galtelix.roar.video.TextureVideoPlayer;
import com.galtelix.roar.vuforia.render.ArSceneRenderer;
import com.galtelix.roar.vuforia.render.texture.Texture;
import com.galtelix.roar.vuforia.renderer.MirroredObject;
import com.galtelix.roar.vuforia.renderer.PlainTexturedObject;
import com.galtelix.roar.vuforia.renderer.SceneObject;
import com.galtelix.roar.vuforia.renderer.SpinningObject;
import com.galtelix.roar.vuforia.renderer.TexturedObject;
import com.galtelix.roar.vuforia.renderer.VideoObject;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.smithworks.scanner.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The content: each folder a stage can pick loads into a scene that holds its video,
 * buttons, images, texts and the spinning loader, whose files all reach their textures, and
 * whose video and audio reach playing players. A missing folder or file, a playback error or an
 * engine failure, fails; textures marked for removal are dropped.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentLoaderTest {

    @Test
    public void everyStageFolderBuildsItsSceneAndPlayers() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Players are recorded in creation order; index 0 is the audio and index 1 the video.
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // Three fixed folder names are joined by every entry of the states array resource.
        List<String> folders = new ArrayList<>(Arrays.asList("IW", "General", "Unknown"));
        folders.addAll(Arrays.asList(app.getResources().getStringArray(R.array.states_array)));

        for (String folder : folders) {
            players.clear();
            // textures come from the files, not from an earlier load's cache
            ImageLoader.getInstance().clearMemoryCache();
            // loadInBackground runs synchronously here, so the handler is complete when it
            // returns.
            DefaultArContentHandler handler = (DefaultArContentHandler) new ContentLoader(app, folder).loadInBackground();
            Content content = ReflectionHelpers.<RoarContentNew>getField(handler, "roarContent").getRoar().getArContent();
            ArSceneRenderer scene = handler.getArController();
            SceneObject video = scene.findRenderable(content.getVideos().get(0).getIndex());
            // The folder name is the failure message, so a failure names the folder that broke.
            assertEquals(folder, VideoObject.class, video.getClass());
            // The video stays hidden until tracking frames arrive.
            assertFalse(video.isVisible());
            assertKind(scene, content.getButtons(), MirroredObject.class);
            assertKind(scene, content.getImages(), TexturedObject.class);
            assertKind(scene, content.getTexts(), PlainTexturedObject.class);
            List<SceneObject> objects = ReflectionHelpers.getField(scene, "renderables");
            // The two extra renderables are the video and the spinning loader; for example, 3
            // buttons, 1 image and 2 texts give 8.
            assertEquals(content.getButtons().size() + content.getImages().size() + content.getTexts().size() + 2,
                    objects.size());
            // The spinning loader is always the last renderable.
            assertTrue(objects.get(objects.size() - 1) instanceof SpinningObject);

            // frames of the marker's size upload every texture once its file has loaded
            scene.setShaderManager(new ShaderManager());
            // Tracking is repeated up to 6000 times at 5 ms until uploaded() holds.
            for (int i = 0; i < 6000 && !uploaded(objects); i++) {
                scene.updateTracking(200, 300);
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(5);
            }
            assertTrue(folder, uploaded(objects));
            assertTrue(folder, video.isVisible());
            // Exactly two players per folder: one audio and one video.
            assertEquals(folder, 2, players.size());
            assertTrue(folder, players.get(0).isPlaying() && players.get(1).isPlaying());
            // the video's end, with no playback listener set, rewinds and holds it paused
            TextureVideoPlayer videoPlayer = ReflectionHelpers.getField(handler, "videoPlayer");
            videoPlayer.onPlayerStateChanged(false, 4);
            assertFalse(folder, players.get(1).isPlaying());
        }
    }

    @Test
    public void missingFolderOrFileFailsAndAPlaybackErrorDropsThePlayer() {
        Application app = RuntimeEnvironment.getApplication();
        assertNull(new ContentLoader(app, "Ontario").loadInBackground());
        AudioPlayer audio = new AudioPlayer();
        // An asset path that cannot be opened makes prepare return false and leaves the state at
        // 6.
        assertFalse(audio.prepare(app, "assets://Ontario/audio.m4a", true, false, 0));
        assertEquals(6, audio.getPlayerState());

        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(2000, 0);
        // The error fires 500 ms into playback of the 2000 ms media.
        info.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        ShadowMediaPlayer.setMediaInfoProvider(source -> info);
        assertTrue(audio.prepare(app, "assets://Texas/audio.m4a", true, false, 0));
        shadowOf(Looper.getMainLooper()).idle();
        // After idling, the prepared audio is at state 3; the error has not fired yet.
        assertEquals(3, audio.getPlayerState());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(6, audio.getPlayerState());
        // Once the error fires, the state becomes 6 and the player reference is dropped.
        assertNull(audio.getPlayer());
    }

    @Test
    public void engineFailuresAreRefusedAndTextureIdsKeptWhole() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        // A one-element array lets the anonymous engine read a flag the test flips later.
        boolean[] failing = {false};
        AudioPlayer audio = new AudioPlayer() {
            @Override
            protected PlayerEngine createPlayer(Context context, String path, boolean looping) {
                return new PlayerEngine(context, null, path, looping) {
                    @Override
                    public void setPlayWhenReady(boolean playWhenReady) {
                        failIf(failing[0]);
                        super.setPlayWhenReady(playWhenReady);
                    }

                    @Override
                    public void seekTo(int positionMs) {
                        failIf(failing[0]);
                        super.seekTo(positionMs);
                    }
                };
            }
        };
        // Failure is still off, so preparing and starting succeed normally.
        assertTrue(audio.prepare(app, "assets://Texas/audio.m4a", true, false, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, audio.getPlayerState());
        failing[0] = true;
        // While the engine throws, pause and seekTo are expected to return false rather than let
        // the exception out.
        assertFalse(audio.pause());
        assertFalse(audio.seekTo(500));

        TextureVideoPlayer video = new TextureVideoPlayer();
        video.createSurfaceTexture(300);
        // The texture id passed in, 300, is read back unchanged.
        assertEquals(300, video.getTextureId());
    }

    private static void failIf(boolean failing) {
        if (failing) {
            throw new IllegalStateException("engine failure");
        }
    }

    @Test
    public void texturesMarkedForRemovalAreDroppedAndTheKeyColourIsScaled() throws Exception {
        // 0xFF00FF33 becomes {0, 1, 0.2, 1}: red 0x00 gives 0, green 0xFF gives 1, blue 0x33 (51)
        // over 255 gives 0.2, and alpha 0xFF, the top byte, gives 1 and comes last.
        VideoObject video = new VideoObject(new Transform(), 200, 300, 0xFF00FF33);
        assertArrayEquals(new float[]{0f, 1f, 0.2f, 1f}, ReflectionHelpers.getField(video, "chromaKeyRgba"), 1e-6f);

        List<Texture> textures = ReflectionHelpers.getField(video, "textures");
        for (int i = 0; i < 2; i++) {
            Texture texture = new Texture();
            // Both textures get status 3, which this test treats as marked.
            texture.setStatus(3);
            video.addTexture(texture);
        }
        ReentrantLock lock = ReflectionHelpers.getField(video, "lock");
        ExecutorService other = Executors.newSingleThreadExecutor();
        // while another thread holds the lock, the marked textures stay listed
        other.submit(lock::lock).get();
        // Drawing with a null GL object must leave the list unchanged while the lock is held
        // elsewhere.
        video.draw(null, 200, 300);
        assertEquals(2, textures.size());
        other.submit(lock::unlock).get();
        // both go in one pass, which leaves the lock free for another thread
        video.draw(null, 200, 300);
        assertTrue(textures.isEmpty());
        video.addTexture(new Texture());
        // clearTextures runs on the other thread and empties the list, which shows the draw
        // released the lock.
        other.submit(video::clearTextures).get();
        assertTrue(textures.isEmpty());
        other.shutdown();
    }

    private static void assertKind(ArSceneRenderer scene, List<? extends BaseEntity> items, Class<?> kind) {
        // Each kind must appear at least once, or the class check would pass on nothing.
        assertFalse(items.isEmpty());
        for (BaseEntity item : items) {
            assertEquals(kind, scene.findRenderable(item.getIndex()).getClass());
        }
    }

    /**
     * Returns true when every texture of every object has status 1; objects with no textures count
     * as done.
     */
    private static boolean uploaded(List<SceneObject> objects) {
        for (SceneObject object : objects) {
            for (Texture texture : ReflectionHelpers.<List<Texture>>getField(object, "textures")) {
                if (texture.getStatus() != 1) {
                    return false;
                }
            }
        }
        return true;
    }
}
