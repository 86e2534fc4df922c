/*
 * Draws a video quad from the first entry in textures through an external OES texture. It uses the
 * chroma-key shader when a key colour was passed and the plain OES colour-key shader otherwise.
 * uploadTexture only creates and configures the texture name, never fills it with pixels, and
 * passes the name to the Callback. clearTextures calls the Callback's onReset before the
 * superclass deletes the textures. Its own vertex and UV arrays replace MeshObject's quad, and
 * computeMatrix adds a 180-degree turn about Y after the projection product.
 */
package com.galtelix.roar.vuforia.renderer;

import android.graphics.Color;
import android.opengl.Matrix;

import com.galtelix.roar.model.roar.Transform;
import com.galtelix.roar.render.ShaderManager;
import com.galtelix.roar.render.ShaderManager.ChromaKeyShader;
import com.galtelix.roar.render.ShaderManager.OesColorKeyShader;
import com.galtelix.roar.vuforia.render.texture.Texture;

import java.util.Arrays;

import static android.opengl.GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
import static android.opengl.GLES20.*;

/**
 * Draws an external OES video texture on a quad, with chroma keying when a key colour is given.
 */
public class VideoObject extends PlaneObject {

    private static final String TAG = "VideoObject";
    /**
     * Opaque black by default. Used only when chromaKeyColor is not -1.
     */
    private final float[] chromaKeyRgba = {0.0f, 0.0f, 0.0f, 1.0f};
    /**
     * Paired with uvs, corner (1,1) samples (0,0) and corner (-1,-1) samples (1,1). This is the
     * reverse of MeshObject's quad, where (-1,-1) samples (0,0).
     */
    private final double vertices[] = {
            1, 1, 0,
            -1, 1, 0,
            -1, -1, 0,
            1, -1, 0
    };
    private final double uvs[] = {
            0, 0,
            1, 0,
            1, 1,
            0, 1
    };
    private OesColorKeyShader shader;

    /**
     * bindProgram copies this location from the chroma-key shader. It stays 0 when no key colour
     * is set, and render then skips the uniform.
     */
    private int chromaKeyLocation = 0;
    /**
     * -1 means no chroma key. Because -1 equals opaque white as an ARGB int, white cannot be keyed
     * out.
     */
    private final int chromaKeyColor;
    private Callback listener;

    public VideoObject(Transform transform, float width, float height, int chromaKeyColor) {
        super(transform, width, height);
        this.chromaKeyColor = chromaKeyColor;

        if (this.chromaKeyColor != -1) {
            // Color.red and the other channel getters extract 0-255 channels from the ARGB int.
            // For example, 0xFF00FF00 gives (0, 1, 0, 1).
            chromaKeyRgba[0] = normalizeColor(Color.red(this.chromaKeyColor));
            chromaKeyRgba[1] = normalizeColor(Color.green(this.chromaKeyColor));
            chromaKeyRgba[2] = normalizeColor(Color.blue(this.chromaKeyColor));
            chromaKeyRgba[3] = normalizeColor(Color.alpha(this.chromaKeyColor));
        }

        // A Transform Z of 0 becomes -1. uploadTexture later scales and floors it, so -1 with a
        // ratio of 1.5 gives floor(-1.5) = -2.
        if (this.posZ == 0) {
            this.posZ = -1;
        }
    }

    private float normalizeColor(float color) {
        // Each 0-255 channel is scaled to 0-1. For example, 255 gives 1 and 51 gives 0.2.
        return color / 255f;
    }

    @Override
    public void bindProgram(final ShaderManager shaderManager) {
        if (chromaKeyColor != -1) {
            // Both shaders are held as OesColorKeyShader so render can use the shared locations.
            // The chroma-key location is read separately below.
            shader = (OesColorKeyShader) shaderManager.getShader(ChromaKeyShader.class);
        } else {
            shader = (OesColorKeyShader) shaderManager.getShader(OesColorKeyShader.class);
        }

        shader.load();

        if (chromaKeyColor != -1) {
            this.chromaKeyLocation = ((ChromaKeyShader) shader).chromaKeyLocation;
        }
    }

    @Override
    public void initBuffers() {
        uvBuffer = toFloatBuffer(uvs);
        vertexBuffer = toFloatBuffer(vertices);
        // Reuses MeshObject's buffer fields and INDICES. Vertices and UVs come from this class's
        // own arrays.
        indexBuffer = toShortBuffer(INDICES);
    }

    @Override
    public void uploadTexture(final Texture texture, final float w, final float h) {
        // An external OES texture takes no glTexImage2D upload, so only the name and the filters
        // are set here.
        glGenTextures(1, texture.getTextureIds(), 0);
        glBindTexture(GL_TEXTURE_EXTERNAL_OES, texture.getTextureIds()[0]);

        glTexParameterf(GL_TEXTURE_EXTERNAL_OES, GL_TEXTURE_MIN_FILTER, GL_LINEAR);
        glTexParameterf(GL_TEXTURE_EXTERNAL_OES, GL_TEXTURE_MAG_FILTER, GL_LINEAR);

        // This is the same placement scaling as in TexturedObject.uploadTexture, and it is
        // repeated for each status-0 texture.
        posX *= w;
        posY *= h;

        float max = Math.max(w, h);
        posZ *= max;
        posZ = (float) Math.floor(posZ);

        halfWidth *= w;
        halfHeight *= h;

        // The listener is called synchronously inside draw, after the name has been generated and
        // bound. Without a listener the id is not reported anywhere.
        if (listener != null) {
            listener.onTextureReady(texture.getTextureIds()[0]);
        }

        // 1: uploaded and ready to draw
        texture.setStatus(1);
    }

    public void setCallback(Callback listener) {
        this.listener = listener;
    }

    @Override
    public float[] computeMatrix(final float[] modelView, final float[] projectionMatrix) {
        Arrays.fill(mvpMatrix, 0);

        Matrix.translateM(modelView, 0, posX, posY, posZ);
        Matrix.scaleM(modelView, 0, halfWidth, halfHeight, scale);
        Matrix.rotateM(modelView, 0, rotX, 0.5f, 0, 0);
        Matrix.rotateM(modelView, 0, rotY, 0, 0.5f, 0);
        Matrix.rotateM(modelView, 0, rotZ, 0, 0, 0.5f);

        Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, modelView, 0);
        // Because rotateM post-multiplies, each vertex is turned 180 degrees about Y before the
        // model-view applies. This negates X, and since the quad's Z is 0, the result is a
        // left-right mirror.
        Matrix.rotateM(mvpMatrix, 0, 180.0f, 0f, 0.5f, 0f);

        return mvpMatrix;
    }

    @Override
    public void render(final boolean flipped, final float[] modelViewProjection) {
        // A null matrix skips everything, including program setup. With an empty textures list,
        // the program is bound and unbound without drawing.
        if (modelViewProjection == null) return;

        glUseProgram(shader.programId);
        glVertexAttribPointer(shader.vertexPositionLoc, 3, GL_FLOAT, false, 0, vertexBuffer);
        glVertexAttribPointer(shader.texCoordLoc, 2, GL_FLOAT, false, 0, uvBuffer);
        glEnableVertexAttribArray(shader.vertexPositionLoc);
        glEnableVertexAttribArray(shader.texCoordLoc);
        glUniform4fv(shader.keyColorLoc, 1, color.getData(), 0);
        glActiveTexture(GL_TEXTURE0);

        // Only the first entry is drawn, and its status is not checked here, unlike in
        // MeshObject.render.
        final Texture texture = textures.isEmpty() ? null : textures.get(0);

        if (texture != null) {
            glBindTexture(GL_TEXTURE_EXTERNAL_OES, texture.getTextureIds()[0]);
            glUniformMatrix4fv(shader.mvpMatrixLoc, 1, false, modelViewProjection, 0);
            glUniform1i(shader.samplerLoc, 0);

            if (chromaKeyColor != -1) {
                // The normalised key colour is sent on each frame to the location that bindProgram
                // stored.
                glUniform4f(chromaKeyLocation, chromaKeyRgba[0], chromaKeyRgba[1], chromaKeyRgba[2], chromaKeyRgba[3]);
            }

            glDrawElements(GL_TRIANGLES, INDICES.length, GL_UNSIGNED_SHORT, indexBuffer);

        }

        glDisableVertexAttribArray(shader.texCoordLoc);
        glDisableVertexAttribArray(shader.vertexPositionLoc);
        glUseProgram(0);

    }

    @Override
    public synchronized void clearTextures() {
        if (listener != null) {
            listener.onReset();
        }
        super.clearTextures();
    }

    /**
     * uploadTexture reports each newly created texture name through this interface, and
     * clearTextures signals a reset through it.
     */
    public interface Callback {

        void onTextureReady(int id);

        void onReset();

    }

}
