package com.galtelix.roar.ui.loaders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.media.MediaPlayer;
import android.os.Looper;

import com.galtelix.roar.media.audio.AudioPlayer;
import com.galtelix.roar.model.DefaultArContentHandler;
import com.galtelix.roar.model.roar.BaseEntity;
import com.galtelix.roar.model.roar.Content;
import com.galtelix.roar.model.roar.RoarContentNew;
import com.galtelix.roar.render.ShaderManager;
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

/**
 * Job 6, the content: each folder a stage can pick loads into a scene that holds its video,
 * buttons, images, texts and the spinning loader, whose files all reach their textures, and
 * whose video and audio reach playing players. A missing folder or file, or a playback error,
 * fails.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentLoaderTest {

    @Test
    public void everyStageFolderBuildsItsSceneAndPlayers() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        List<String> folders = new ArrayList<>(Arrays.asList("IW", "General", "Unknown"));
        folders.addAll(Arrays.asList(app.getResources().getStringArray(R.array.states_array)));

        for (String folder : folders) {
            players.clear();
            // textures come from the files, not from an earlier load's cache
            ImageLoader.getInstance().clearMemoryCache();
            DefaultArContentHandler handler = (DefaultArContentHandler) new ContentLoader(app, folder).loadInBackground();
            Content content = ReflectionHelpers.<RoarContentNew>getField(handler, "roarContent").getRoar().getArContent();
            ArSceneRenderer scene = handler.getArController();
            SceneObject video = scene.findRenderable(content.getVideos().get(0).getIndex());
            assertEquals(folder, VideoObject.class, video.getClass());
            assertFalse(video.isVisible());
            assertKind(scene, content.getButtons(), MirroredObject.class);
            assertKind(scene, content.getImages(), TexturedObject.class);
            assertKind(scene, content.getTexts(), PlainTexturedObject.class);
            List<SceneObject> objects = ReflectionHelpers.getField(scene, "renderables");
            assertEquals(content.getButtons().size() + content.getImages().size() + content.getTexts().size() + 2,
                    objects.size());
            assertTrue(objects.get(objects.size() - 1) instanceof SpinningObject);

            // frames of the marker's size upload every texture once its file has loaded
            scene.setTrackable(new ShaderManager());
            for (int i = 0; i < 6000 && !uploaded(objects); i++) {
                scene.updateTracking(200, 300);
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(5);
            }
            assertTrue(folder, uploaded(objects));
            assertTrue(folder, video.isVisible());
            assertEquals(folder, 2, players.size());
            assertTrue(folder, players.get(0).isPlaying() && players.get(1).isPlaying());
        }
    }

    @Test
    public void missingFolderOrFileFailsAndAPlaybackErrorDropsThePlayer() {
        Application app = RuntimeEnvironment.getApplication();
        assertNull(new ContentLoader(app, "Ontario").loadInBackground());
        AudioPlayer audio = new AudioPlayer();
        assertFalse(audio.prepare(app, "assets://Ontario/audio.m4a", true, false, 0));
        assertEquals(6, audio.getPlayerState());

        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(2000, 0);
        info.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        ShadowMediaPlayer.setMediaInfoProvider(source -> info);
        assertTrue(audio.prepare(app, "assets://Texas/audio.m4a", true, false, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, audio.getPlayerState());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(6, audio.getPlayerState());
        assertNull(audio.getPlayer());
    }

    private static void assertKind(ArSceneRenderer scene, List<? extends BaseEntity> items, Class<?> kind) {
        assertFalse(items.isEmpty());
        for (BaseEntity item : items) {
            assertEquals(kind, scene.findRenderable(item.getIndex()).getClass());
        }
    }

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
