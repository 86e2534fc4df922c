/*
 * Builds a GLES 2.0 shader program from vertex and fragment source, and drains GL error flags into
 * the log. createProgram compiles each source through loadShader, then attaches both shaders and
 * links them. Any failed step logs the driver's info log and returns 0, so callers check for 0
 * rather than catching an exception. Every call must run on the thread that holds the current GL
 * context.
 */
package com.galtelix.roar.vuforia;

import android.opengl.GLES20;
import android.util.Log;

/**
 * Shader program building and GL error logging.
 */
public class GlUtils {
    private static final String TAG = "GlUtils";

    /**
     * Compiles both shaders and links them; 0 when a step fails.
     */
    public static int createProgram(String vertexSource, String fragmentSource) {
        int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vertexSource);
        int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        // Either shader failing ends the build before any program object is created.
        if (vertexShader == 0 || fragmentShader == 0) {
            return 0;
        }
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        GLES20.glLinkProgram(program);
        int[] linked = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linked, 0);
        if (linked[0] != GLES20.GL_TRUE) {
            Log.e(TAG, "Could not link program: " + GLES20.glGetProgramInfoLog(program));
            GLES20.glDeleteProgram(program);
            return 0;
        }
        return program;
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        // A status of 0 is GL_FALSE; the shader is deleted so the failed object is not kept.
        if (compiled[0] == 0) {
            Log.e(TAG, "Could not compile shader " + type + ": " + GLES20.glGetShaderInfoLog(shader));
            GLES20.glDeleteShader(shader);
            return 0;
        }
        return shader;
    }

    /**
     * Logs every pending GL error under the name of the operation.
     */
    public static void checkGlError(String op) {
        // glGetError returns and clears one flag per call, so the loop repeats until GL_NO_ERROR
        // to report every error raised since the last check.
        for (int error = GLES20.glGetError(); error != GLES20.GL_NO_ERROR; error = GLES20.glGetError()) {
            Log.e(TAG, op + ": glError " + error);
        }
    }
}
