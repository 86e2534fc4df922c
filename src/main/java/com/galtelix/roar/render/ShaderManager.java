/*
 * Caches GL shader programs by class and defines the shader variants the renderer uses. getShader
 * builds one instance per class by reflection, through its public no-argument constructor, and
 * returns the cached instance afterwards. releaseAll deletes every cached program and empties the
 * cache, so the next request builds a fresh instance. The BasicShader family pairs a shared vertex
 * shader with a fragment shader supplied by each subclass and records the attribute and uniform
 * locations. OesColorKeyShader does the same for external OES textures, and ChromaKeyShader
 * extends it. load and release issue GLES20 calls, so they need a current GL context on the
 * calling thread.
 */
package com.galtelix.roar.render;

import android.opengl.GLES20;
import android.os.Build;
import android.util.Log;

import com.galtelix.roar.vuforia.GlUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class ShaderManager {
    private static final String TAG = "ShaderManager";
    /**
     * Keyed by the concrete class, so each shader type has at most one instance; raw Class keys
     * let the map hold any GlResource subclass.
     */
    private final Map<Class, GlResource> shaders = new HashMap<>();

    /**
     * Returns null when the class has no public no-argument constructor or construction throws;
     * the failure is only logged and nothing is cached, so a later call tries again. Construction
     * makes no GL calls, and programId and the location fields stay 0 until the caller runs load
     * on the result.
     */
    public GlResource getShader(Class<? extends GlResource> key) {
        if (!shaders.containsKey(key)) {
            GlResource shader = null;
            try {
                shader = key.getConstructor().newInstance();
            }catch (Exception e){
                Log.e(TAG, null,e);
            }
            if(shader != null)
                shaders.put(key, shader);
        }
        return shaders.get(key);
    }

    public void releaseAll(){
        // Each cached program is released once before the map is cleared; a shader whose load
        // never ran passes programId 0 to glDeleteProgram, which GL ignores.
        for(Class key : shaders.keySet()){
            GlResource shader = shaders.get(key);
            shader.release();
        }
        shaders.clear();
    }

    /**
     * Anything the manager caches must be releasable, so that releaseAll can free its GL object.
     */
    public interface GlResource{
            void release();
    }

    /**
     * Samples an ordinary 2D texture using the fragment source from getFragmentSource; subclasses
     * replace only that source and may extend load to look up extra uniforms.
     */
    public static class BasicShader implements GlResource {
        /**
         * All five values stay 0 until load runs and overwrites them.
         */
        public int programId = 0;
        public int vertexPositionLoc = 0;
        public int texCoordLoc = 0;
        public int mvpMatrixLoc = 0;
        public int samplerLoc = 0;

        public void load() {
            // The vertex stage multiplies each position by the model-view-projection matrix and
            // passes the texture coordinate through unchanged. The fragment stage comes from the
            // overridable getFragmentSource, so a subclass override takes effect here.
            programId = GlUtils.createProgram(" \n" + "attribute vec4 vertexPosition; \n" + "attribute vec2 vertexTexCoord; \n" + "varying vec2 texCoord; \n" + "uniform mat4 modelViewProjectionMatrix; \n" + "\n" + "void main() \n" + "{ \n" + "   gl_Position = modelViewProjectionMatrix * vertexPosition; \n" + "   texCoord = vertexTexCoord; \n" + "} \n", getFragmentSource());
            // Locations are looked up by the names declared in the sources; a name missing from
            // the linked program yields -1, which glUniform calls silently ignore.
            vertexPositionLoc = GLES20.glGetAttribLocation(programId, "vertexPosition");
            texCoordLoc = GLES20.glGetAttribLocation(programId, "vertexTexCoord");
            mvpMatrixLoc = GLES20.glGetUniformLocation(programId, "modelViewProjectionMatrix");
            samplerLoc = GLES20.glGetUniformLocation(programId, "texSampler2D");
        }

        public int getProgramId() {
            return programId;
        }

        @Override
        public void release() {
            // Deletes only the program; calling load again afterwards builds a new one with new
            // locations.
            GLES20.glDeleteProgram(programId);
        }

        /**
         * A plain texture lookup that leaves the color unchanged.
         */
        protected String getFragmentSource() {
            return " \n" +
                    "\n" +
                    "precision mediump float; \n" +
                    "varying vec2 texCoord; \n" +
                    "uniform sampler2D texSampler2D; \n" +
                    "void main() \n" +
                    "{ \n" +
                    "gl_FragColor = texture2D(texSampler2D, texCoord);\n" +
                    "} \n";
        }
    }

    /**
     * Box-blurs over a square of neighbouring texels, but below API level 23 (M) it returns the
     * plain lookup instead.
     */
    public static class BlurShader extends BasicShader {
        @Override
        protected String getFragmentSource() {

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                return " \n" +
                        "\n" +
                        "precision mediump float; \n" +
                        "varying vec2 texCoord; \n" +
                        "uniform sampler2D texSampler2D; \n" +
                        " \n" +
                        "void main() \n" +
                        "{ \n" +
                        "   gl_FragColor = texture2D(texSampler2D, texCoord); \n" +
                        "} \n";
            // Substituted for %d in the template, so pointRange becomes 3.0. The loops then run u
            // and v over -3, -2, -1, 0, 1, 2, giving up to 6 x 6 = 36 samples, and samples outside
            // [0,1] are left out of both the sum and the count. The centre sample (u = v = 0) lies
            // inside whenever texCoord is in [0,1], so count is then at least 1 and the division
            // is defined.
            int radius = 3;
            String template = "precision mediump float;\n" +
                    " \n" +
                    "// The sampler object\n" +
                    "uniform sampler2D texSampler2D;\n" +
                    " \n" +
                    "// Texture coordinate passed from vertex shader\n" +
                    "varying  vec2 texCoord;\n" +
                    " \n" +
                    "// This is the value that needs to be added(subtracted) to a \n" +
                    "// texture point to get the next(previous) pixel in the X direction\n" +
                    "// This value can be calculated as 1/texturewidth\n" +
                    "const float uXPixelDistance = 0.001953125;\n" +
                    " \n" +
                    "// This is the value that needs to be added(subtracted) to a\n" +
                    "// texture point to get the next(previous) pixel in the Y direction\n" +
                    "// This value can be calculated as 1/textureheight\n" +
                    "const float uYPixelDistance = 0.001953125;\n" +
                    " \n" +
                    "// How to jump to next pixel, 1 means the very next pixel,\n" +
                    "// 2 means the 2th pixel, and so on.\n" +
                    "const float jump = 1.0;\n" +
                    " \n" +
                    "// Number of points around the current point\n" +
                    "const float pointRange = %d.0;\n" +
                    " \n" +
                    "void main() {\n" +
                    "    vec4 color = vec4(0, 0, 0, 0);\n" +
                    "    vec2 point;\n" +
                    "    int count = 0;\n" +
                    "  \n" +
                    "    // Calculate the total color intensity around the pixel\n" +
                    "    // In this case we are calculating pixel intensity around 10 pixels\n" +
                    "    for(float u = -pointRange; u < pointRange ; u+=jump) {\n" +
                    "        for(float v = -pointRange ; v < pointRange ; v+=jump) {\n" +
                    "            point.x = texCoord.x  + u * uXPixelDistance;\n" +
                    "            point.y = texCoord.y  + v * uYPixelDistance;\n" +
                    "             \n" +
                    "            // If the point is within the range[0, 1]\n" +
                    "            if (point.y >= 0.0 && point.x >= 0.0 &&\n" +
                    "                point.y <= 1.0 && point.x <= 1.0 ) {\n" +
                    "                ++count;\n" +
                    "                color += texture2D(texSampler2D, point.xy);\n" +
                    "            }\n" +
                    "        }\n" +
                    "    }\n" +
                    "     \n" +
                    "    // Take the average intensity for the region\n" +
                    "    color = color / float(count);\n" +
                    "  \n" +
                    "    gl_FragColor = vec4(color.xyz, 1.0);\n" +
                    "}";
            // Locale.US keeps %d from being written with locale-specific digits that GLSL could
            // not parse.
            return String.format(Locale.US, template, radius);
        }
    }

    /**
     * Multiplies each texel component-wise by the keyColor uniform; for example, a key of (1, 1,
     * 1, 0.5) keeps the color and halves the alpha.
     */
    public static class ColorKeyShader extends BasicShader {
        public int keyColorLocation = 0;

        @Override
        public void load() {
            super.load();

            // Looked up after super.load has set programId.
            keyColorLocation = GLES20.glGetUniformLocation(programId, "keyColor");
        }

        @Override
        protected String getFragmentSource() {
            return " \n" +
                    "\n" +
                    "precision mediump float; \n" +
                    "varying vec2 texCoord; \n" +
                    "uniform sampler2D texSampler2D; \n" +
                    "uniform vec4 keyColor; \n" +
                    " \n" +
                    "void main() \n" +
                    "{ \n" +
                    "   gl_FragColor = keyColor * texture2D(texSampler2D, texCoord); \n" +
                    "} \n";
        }
    }
    /**
     * Keys out texels of an external OES texture that are close to chromaKeyColor, then tints the
     * result by keyColor; keyColorLoc is filled by the inherited load.
     */
    public static class ChromaKeyShader extends OesColorKeyShader {
        public int chromaKeyLocation = 0;

        @Override
        public void load() {
            super.load();

            // super.load has already built the program from this class's fragment source, so only
            // the extra uniform still needs a location.
            chromaKeyLocation = GLES20.glGetUniformLocation(programId, "chromaKeyColor");
        }

        @Override
        protected String getFragmentSource() {
            // Both the key color and each texel are reduced to a brightness Y and two color
            // differences Cr and Cb, using the weights written here. smoothstep returns 0 when the
            // (Cr, Cb) distance to the key is at most 0.4, 1 when it is at least 0.5, and a smooth
            // ramp in between; for example, a distance of 0.45 gives 0.5. That factor scales both
            // rgb and alpha, so texels near the key color become fully transparent black.
            return  " \n" +"#extension GL_OES_EGL_image_external : require \n" +
                    "precision mediump float; \n" +
                    "varying vec2 texCoord; \n" +
                    "uniform vec4 chromaKeyColor; \n" +
                    "uniform vec4 keyColor; \n" +
                    "uniform samplerExternalOES texSamplerOES; \n" +
                    " \n" +
                    "void main() \n" +
                    "{ \n"+
                    "  vec4 tex = texture2D(texSamplerOES, texCoord); \n"+
                    "  float maskY = 0.2989 * chromaKeyColor.r + 0.5866 * chromaKeyColor.g + 0.1145 * chromaKeyColor.b;\n" +
                    "  float maskCr = 0.7132 * (chromaKeyColor.r - maskY);\n" +
                    "  float maskCb = 0.5647 * (chromaKeyColor.b - maskY);\n" +
                    "  float Y = 0.2989 * tex.r + 0.5866 * tex.g + 0.1145 * tex.b; \n"+
                    "  float Cr = 0.7132 * (tex.r - Y); \n"+
                    "  float Cb = 0.5647 * (tex.b - Y); \n"+
                    "  float blendValue = smoothstep(0.4, 0.5, distance(vec2(Cr, Cb), vec2(maskCr, maskCb))); \n" +
                    "  gl_FragColor = keyColor * vec4(tex.rgb* blendValue, 1.0 * blendValue); \n" +
                    "} \n";
        }
    }
    /**
     * Works like BasicShader but samples a samplerExternalOES, the sampler type Android uses for
     * SurfaceTexture images, which needs the GL_OES_EGL_image_external extension. It shares no
     * code with BasicShader, so a change to one is not picked up by the other.
     */
    public static class OesColorKeyShader implements GlResource {
        public int programId = 0;
        public int vertexPositionLoc = 0;
        public int texCoordLoc = 0;
        public int mvpMatrixLoc = 0;
        public int samplerLoc = 0;
        public int keyColorLoc = 0;

        public void load() {
            // Uses the same vertex source as BasicShader. The sampler lookup uses texSamplerOES,
            // so subclass fragment sources must keep that name, and keyColor, for the recorded
            // locations to be valid.
            programId = GlUtils.createProgram(" \n" + "attribute vec4 vertexPosition; \n" + "attribute vec2 vertexTexCoord; \n" + "varying vec2 texCoord; \n" + "uniform mat4 modelViewProjectionMatrix; \n" + "\n" + "void main() \n" + "{ \n" + "   gl_Position = modelViewProjectionMatrix * vertexPosition; \n" + "   texCoord = vertexTexCoord; \n" + "} \n", getFragmentSource());
            vertexPositionLoc = GLES20.glGetAttribLocation(programId, "vertexPosition");
            texCoordLoc = GLES20.glGetAttribLocation(programId, "vertexTexCoord");
            mvpMatrixLoc = GLES20.glGetUniformLocation(programId, "modelViewProjectionMatrix");
            samplerLoc = GLES20.glGetUniformLocation(programId, "texSamplerOES");
            keyColorLoc = GLES20.glGetUniformLocation(programId, "keyColor");
        }


        @Override
        public void release() {
            GLES20.glDeleteProgram(programId);
        }

        protected String getFragmentSource() {
            return " \n" +"#extension GL_OES_EGL_image_external : require \n" +
                    "precision mediump float; \n" +
                    "varying vec2 texCoord; \n" +
                    "uniform vec4 keyColor; \n" +
                    "uniform samplerExternalOES texSamplerOES; \n" +
                    " \n" +
                    "void main() \n" +
                    "{ \n" +
                    " gl_FragColor = keyColor * texture2D(texSamplerOES, texCoord); \n" +
                    "} \n";
        }
    }
}
