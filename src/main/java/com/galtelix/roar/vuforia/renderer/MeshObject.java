/*
 * Base for quads drawn with the ColorKeyShader. The constructor copies position, half-size and
 * rotation out of a Transform. initBuffers builds direct buffers for a square spanning -1 to 1,
 * and render draws every texture whose status is 1 with the given matrix. The shader field stays
 * null until bindProgram runs. SceneObject.draw calls bindProgram and then initBuffers before it
 * uploads each status-0 texture.
 */
package com.galtelix.roar.vuforia.renderer;

import com.galtelix.roar.model.roar.Transform;
import com.galtelix.roar.render.ShaderManager;
import com.galtelix.roar.render.ShaderManager.ColorKeyShader;
import com.galtelix.roar.vuforia.render.texture.Texture;

import java.nio.Buffer;

import static android.opengl.GLES20.*;

public abstract class MeshObject extends SceneObject {

    private static final String TAG = "MeshObject";

    protected final float[] mvpMatrix = new float[16];
    /**
     * Four corners run counter-clockwise from bottom-left, with three coordinates each. Paired
     * with QUAD_UVS, corner (-1,-1) samples uv (0,0) and corner (1,1) samples (1,1).
     */
    static final double[] QUAD_VERTICES = {-1.0, -1.0, 0, 1.0, -1.0, 0, 1.0, 1.0, 0, -1.0, 1.0, 0};
    static final double[] QUAD_UVS = {0, 0, 1, 0, 1, 1, 0, 1};

    /**
     * Two triangles, 0-1-2 and 0-2-3, share the diagonal from corner 0 to corner 2, so six indices
     * cover the quad.
     */
    final short[] INDICES = {0, 1, 2, 0, 2, 3};

    Buffer vertexBuffer;
    Buffer uvBuffer;
    Buffer indexBuffer;

    private ColorKeyShader shader;

    public MeshObject(Transform transform, float width, float height) {
        super(width, height);
        posX = transform.getX();
        posY = transform.getY();
        posZ = transform.getZ();
        // Width and height are halved because computeMatrix scales the -1 to 1 quad by these
        // values. For example, a Transform width of 4 gives halfWidth 2 and a quad 4 units wide
        // before uploadTexture rescales it.
        halfWidth = transform.getWidth() / 2;
        halfHeight = transform.getHeight() / 2;
        scale = 1f;
        rotX = transform.getRotX();
        rotY = transform.getRotY();
        rotZ = transform.getRotZ();
    }

    @Override
    public void bindProgram(final ShaderManager shaderManager) {
        shader = (ColorKeyShader) shaderManager.getShader(ColorKeyShader.class);
        shader.load();
    }

    @Override
    public void initBuffers() {
        vertexBuffer = toFloatBuffer(QUAD_VERTICES);
        uvBuffer = toFloatBuffer(QUAD_UVS);
        indexBuffer = toShortBuffer(INDICES);
    }

    @Override
    public void render(boolean flipped, final float[] modelViewProjection) {
        // The flipped argument is not read here. Each ready texture is drawn over the previous one
        // with the same matrix.
        final int size = textures.size();

        for (int i = 0; i < size; i++) {
            final Texture texture = textures.get(i);
            int status = texture.getStatus();

            // 1: uploaded and ready to draw
            if (status == 1) {
                drawQuad(texture.getTextureIds()[0], modelViewProjection);
            }
        }
    }

    /**
     * The method binds the program, the two attributes, the key colour and texture unit 0, then
     * draws. Afterwards it disables both attributes and binds program 0 so the next draw does not
     * inherit this state.
     */
    private void drawQuad(final int textureId, final float[] modelViewProjectionMatrix) {
        glUseProgram(shader.programId);
        glVertexAttribPointer(shader.vertexPositionLoc, 3, GL_FLOAT, false, 0, vertexBuffer);
        glVertexAttribPointer(shader.texCoordLoc, 2, GL_FLOAT, false, 0, uvBuffer);
        glEnableVertexAttribArray(shader.vertexPositionLoc);
        glEnableVertexAttribArray(shader.texCoordLoc);
        // The object's color goes to the key colour uniform. It is opaque white unless setColor
        // changed it.
        glUniform4fv(shader.keyColorLocation, 1, color.getData(), 0);
        glActiveTexture(GL_TEXTURE0);
        glBindTexture(GL_TEXTURE_2D, textureId);
        glUniformMatrix4fv(shader.mvpMatrixLoc, 1, false, modelViewProjectionMatrix, 0);
        // The sampler reads unit 0, which matches the glActiveTexture(GL_TEXTURE0) call above.
        glUniform1i(shader.samplerLoc, 0);
        glDrawElements(GL_TRIANGLES, INDICES.length, GL_UNSIGNED_SHORT, indexBuffer);
        glDisableVertexAttribArray(shader.texCoordLoc);
        glDisableVertexAttribArray(shader.vertexPositionLoc);
        glUseProgram(0);
    }
}
