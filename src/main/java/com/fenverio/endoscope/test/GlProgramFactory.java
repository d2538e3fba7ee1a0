package com.fenverio.endoscope.test;

import android.opengl.GLES20;
import android.util.Log;

/**
 * Builds the GL program of the stream views from the shader sources in res/raw.
 */
public class GlProgramFactory {
    private static final String TAG = "GlProgramFactory";

    /**
     * Compiles one shader of the given type; returns 0 when it does not compile.
     */
    public static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        // A status of 0 means the shader did not compile; 0 is also never a valid shader name, so
        // callers test for 0.
        if (status[0] == 0) {
            Log.e(TAG, "shader: " + GLES20.glGetShaderInfoLog(shader));
            // Deleted here so a failed shader does not stay allocated.
            GLES20.glDeleteShader(shader);
            return 0;
        }
        return shader;
    }

    /**
     * Links the two shaders, binding each attribute name to its index in attributeNames first;
     * returns 0 when the program does not link.
     */
    public static int createProgram(int vertexShader, int fragmentShader, String[] attributeNames) {
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        for (int i = 0; i < attributeNames.length; i++) {
            // Must come before glLinkProgram; bindings take effect at link. Names {"a", "b"} get
            // locations 0 and 1.
            GLES20.glBindAttribLocation(program, i, attributeNames[i]);
        }
        GLES20.glLinkProgram(program);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        if (status[0] == 0) {
            Log.e(TAG, "program: " + GLES20.glGetProgramInfoLog(program));
            // Only the program is deleted; the two shaders stay the caller's.
            GLES20.glDeleteProgram(program);
            return 0;
        }
        return program;
    }
}
