/*
 * Builds a scene from a Content's videos, buttons, images and texts, then draws it every frame.
 * Each model item becomes a scene object whose texture is filled by an asynchronous image load.
 * The model item's index is set to that object's hashCode so findRenderable can map it back later.
 * The constructor sorts the objects by Z into the list that draw and updateTracking walk. draw
 * reads the model-view matrix set by setModelViewMatrix and the visible and mirrored flags set
 * through the SceneRenderer methods.
 */
package com.galtelix.roar.vuforia.render;

import android.content.Context;
import android.opengl.Matrix;
import android.text.TextUtils;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.galtelix.roar.model.roar.Button;
import com.galtelix.roar.model.roar.Content;
import com.galtelix.roar.model.roar.Image;
import com.galtelix.roar.model.roar.Src;
import com.galtelix.roar.model.roar.Text;
import com.galtelix.roar.model.roar.Video;
import com.galtelix.roar.render.ShaderManager;
import com.galtelix.roar.ui.urls.SpanUtils;
import com.galtelix.roar.vuforia.render.loading.TextureLoadListener;
import com.galtelix.roar.vuforia.renderer.MirroredObject;
import com.galtelix.roar.vuforia.renderer.PlainTexturedObject;
import com.galtelix.roar.vuforia.renderer.SceneObject;
import com.galtelix.roar.vuforia.renderer.TexturedObject;
import com.galtelix.roar.vuforia.renderer.VideoObject;
import com.galtelix.roar.vuforia.render.texture.Texture;
import com.vuforia.Matrix44F;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class ArSceneRenderer implements SceneRenderer {
    private static final String TAG = ArSceneRenderer.class.getSimpleName();
    /**
     * This is the list that draw, updateTracking, findRenderable, clear and getDepth iterate.
     * Copy-on-write means each loop works on a snapshot, so an object added through addRenderable
     * during a draw does not disturb that loop.
     */
    private final List<SceneObject> renderables = new CopyOnWriteArrayList<>();
    /**
     * Staging list filled by the add methods and sorted by the second constructor before being
     * copied into renderables. Objects added here later are not drawn unless they also reach
     * renderables.
     */
    private final List<SceneObject> allRenderables = new ArrayList<>();
    private final List<Object> objects = new ArrayList<>();
    private final List<Object> removed = new ArrayList<>();
    private final Matrix44F projectionMatrix = new Matrix44F();
    /**
     * Written by setModelViewMatrix and copied into localMatrix for each object in draw.
     */
    private final Matrix44F modelViewMatrix = new Matrix44F();
    private final ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * width and height are passed unchanged to every scene object constructor.
     */
    private final float width;
    private final float height;
    private final static float[] WHITE = new float[]{1, 1, 1, 1};
    private ShaderManager shaderManager;
    /**
     * A scratch 4x4 matrix of 16 floats, rebuilt from the model-view matrix for each object drawn.
     */
    private float[] localMatrix = new float[16];
    private Listener listener;
    /**
     * Starts false and is passed straight to each object's render call rather than being used to
     * skip objects.
     */
    private AtomicBoolean visible;
    private AtomicBoolean mirrored;

    public ArSceneRenderer(float width, float height) {
        this.width = width;
        this.height = height;
        visible = new AtomicBoolean(false);
        mirrored = new AtomicBoolean(false);
    }

    @Override
    public void setShaderManager(ShaderManager shaderManager) {
        this.shaderManager = shaderManager;
    }

    @Override
    public void setVisible(final boolean value) {
        visible.set(value);
    }

    @Override
    public void setMirrored(boolean value) {
        mirrored.set(value);
    }

    /**
     * After the constructor's ascending sort, the last element has the largest Z. For example, Z
     * values 0.1, 0.5 and 0.3 are sorted to 0.1, 0.3, 0.5, so this returns 0.5. An empty list
     * returns 0. Once addRenderable has appended an object, the result is that object's Z.
     */
    public float getDepth() {
        return (renderables.isEmpty()) ? 0 : renderables.get(renderables.size() - 1).getPosZ();
    }

    /**
     * Items are added in the order videos, buttons, images, texts. Collections.sort is stable, so
     * items with equal Z keep that relative order when drawn.
     */
    public ArSceneRenderer(final Context context, final String url, final Content content, final float width, final float height) {
        this(width, height);
        addVideos(content.getVideos());
        addButtons(url, content.getButtons());
        addImages(url, content.getImages());
        addTexts(url, content.getTexts());
        Collections.sort(allRenderables, new Comparator() {
            @Override
            public int compare(Object o, Object o1) {
                return compareDepth((SceneObject) o, (SceneObject) o1);
            }

            public int compareDepth(SceneObject a, SceneObject b) {
                final float aDepth = a.getPosZ();
                final float bDepth = b.getPosZ();
                // Returning 0 for equal depths lets the stable sort keep insertion order.
                // Otherwise the order is ascending Z, so farther-back items come first.
                if (aDepth == bDepth) {
                    return 0;
                }
                return (aDepth > bDepth) ? 1 : -1;
            }
        });
        renderables.clear();
        renderables.addAll(allRenderables);
        // Every sorted object is marked visible, because draw skips objects that are not visible.
        final int N = renderables.size();
        for (int i = 0; i < N; i++) {
            renderables.get(i).setVisible(true);
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    private void addTexts(String url, List<Text> texts) {
        if (texts != null && !texts.isEmpty()) {
            final int N = texts.size();
            for (int i = 0; i < N; i++) {
                addText(texts.get(i), url);
            }
        }
    }

    private void addImages(String url, List<Image> images) {
        if (images != null && !images.isEmpty()) {
            final int N = images.size();
            for (int i = 0; i < N; i++) {
                addImage(url, images.get(i));
            }
        }
    }

    /**
     * Calls onComplete when a listener has been set and does nothing when none has been set.
     */
    @Override
    public void notifyListener() {
        if (listener != null) {
            listener.onComplete();
        }
    }

    private void addVideos(List<Video> videos) {
        if (videos == null || videos.isEmpty()) {
            return;
        }
        // Only the first video in the list is turned into a scene object. Any others are ignored.
        addVideo(videos.get(0));
    }

    public interface Listener {
        void onComplete();
    }

    /**
     * The relative data URL is resolved against the base url. A load is started at the transform's
     * width and height, with the fractions cut off by the int cast. The texture is attached right
     * away and handed to the load listener, so the object exists before its image arrives.
     */
    public void addText(Text text, String url) {
        final Src src = text.getData().getSrc();
        final PlainTexturedObject renderable = new PlainTexturedObject(text.getTransform(), width, height);
        final Texture texture = new Texture();
        final String realUrl = SpanUtils.resolveUrl(url, src.getDataUrl());
        imageLoader.loadImage(realUrl, new ImageSize((int) text.getTransform().getWidth(), (int) text.getTransform().getHeight()), new TextureLoadListener(texture));
        renderable.addTexture(texture);
        objects.add(renderable);
        text.setIndex(renderable.hashCode());
        allRenderables.add(renderable);
    }

    public void addImage(final String url, final Image image) {
        final Src src = image.getData().getSrc();
        final TexturedObject renderable = new TexturedObject(image.getTransform(), width, height);
        final Texture texture = new Texture();
        String croppedPath = image.getData().getCroppedUrl();
        // TextUtils.isEmpty is true for both null and an empty string. In either case the source
        // data URL is used; otherwise the cropped path is used.
        final String realUrl = SpanUtils.resolveUrl(url, (TextUtils.isEmpty(croppedPath)) ? src.getDataUrl() : croppedPath);
        imageLoader.loadImage(realUrl, new ImageSize((int) image.getTransform().getWidth(), (int) image.getTransform().getHeight()), new TextureLoadListener(texture));
        renderable.addTexture(texture);
        image.setIndex(renderable.hashCode());
        allRenderables.add(renderable);
    }

    public void addButton(final String url, final Button button) {
        final Src src = button.getData().getSrc();
        // Unlike images and texts, buttons become MirroredObjects and carry the data's autorotate
        // flag.
        final MirroredObject renderable = new MirroredObject(button.getTransform(), width, height, button.getData().isAutorotate3d());
        final Texture texture = new Texture();
        String croppedPath = button.getData().getCroppedUrl();
        final String realUrl = SpanUtils.resolveUrl(url, (TextUtils.isEmpty(croppedPath)) ? src.getDataUrl() : croppedPath);
        imageLoader.loadImage(realUrl, new ImageSize((int) button.getTransform().getWidth(), (int) button.getTransform().getHeight()), new TextureLoadListener(texture));
        renderable.addTexture(texture);
        objects.add(renderable);
        button.setIndex(renderable.hashCode());
        allRenderables.add(renderable);
    }

    public void addVideo(final Video video) {
        // Video textures are not fetched through the image loader. Only the texture target is set
        // here before the texture is attached.
        VideoObject videoObject = new VideoObject(video.getTransform(), width, height, video.getChromaKeyColor());
        Texture texture = new Texture();
        texture.setTarget(0);
        videoObject.addTexture(texture);
        objects.add(videoObject);
        video.setIndex(videoObject.hashCode());
        allRenderables.add(videoObject);
    }

    private void addButtons(String url, List<Button> buttons) {
        if (buttons == null || buttons.isEmpty()) {
            return;
        }
        final int N = buttons.size();
        for (int i = 0; i < N; i++) {
            addButton(url, buttons.get(i));
        }
    }

    /**
     * Objects in renderables are hidden and their textures cleared, but they stay in the list, so
     * findRenderable can still return them. allRenderables is emptied.
     */
    @Override
    public void clear() {
        allRenderables.clear();
        removed.clear();
        final int N = renderables.size();
        for (int i = 0; i < N; i++) {
            final SceneObject renderable = renderables.get(i);
            renderable.setVisible(false);
            renderable.clearTextures();
        }
    }

    /**
     * Does a linear scan comparing each object's hashCode with the index stored by the add
     * methods. It returns the first match, or null if none matches.
     */
    public SceneObject findRenderable(int index) {
        final int N = renderables.size();
        for (int i = 0; i < N; i++) {
            final SceneObject renderable = renderables.get(i);
            if (renderable.hashCode() == index) {
                return renderable;
            }
        }
        return null;
    }

    /**
     * Appends to the end without re-sorting, so the Z order set up by the constructor no longer
     * holds for this object.
     */
    public void addRenderable(final SceneObject renderable) {
        renderables.add(renderable);
    }

    @Override
    public void updateTracking(float dx, float dy) {
        final int N = renderables.size();
        for (int i = 0; i < N; i++) {
            renderables.get(i).draw(shaderManager, dx, dy);
        }
    }

    @Override
    public synchronized void draw(float[] projection) {
        float[] modelView = modelViewMatrix.getData();
        final int N = renderables.size();
        for (int i = 0; i < N; i++) {
            final SceneObject object = renderables.get(i);
            // Hidden objects are skipped entirely, so none of the matrix work below is done for
            // them.
            if (!object.isVisible()) {
                continue;
            }
            /** local matrix is reset from the model-view on each iteration
             *  so that the mirroring scale does not accumulate
             */
            if (modelView != null) {
                // Copy the model-view matrix into the local matrix
                System.arraycopy(modelView, 0, localMatrix, 0, localMatrix.length);
            }
            // When mirrored, one device identified by name gets its x axis flipped, and every
            // other device gets its y axis flipped.
            if (mirrored.get()) {
                if(android.os.Build.DEVICE.equals("shamu")) {
                    //scale x-coord
                    Matrix.scaleM(localMatrix, 0, -1, 1, 1);
                } else {
                    //scale y-coord
                    Matrix.scaleM(localMatrix, 0, 1, -1, 1);
                }

            }
            // The colour is reset to opaque white before each render.
            object.setColor(WHITE);
            // Combines the per-object local matrix with the projection passed to draw, not the one
            // stored by setProjectionMatrix.
            object.render(visible.get(), object.computeMatrix(localMatrix, projection));
        }
    }

    @Override
    public void setProjectionMatrix(float[] matrix) {
        // Copies the values into the Vuforia matrix object. draw does not read this field.
        projectionMatrix.setData(matrix);
    }

    @Override
    public void setModelViewMatrix(float[] matrix) {
        modelViewMatrix.setData(matrix);
    }
}
