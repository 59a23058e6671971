/*
 * Draws a 2D texture over the whole viewport of the current surface with one triangle, and puts a
 * GPU fence after each draw. blitEncoder builds the program in the GL context current at the time,
 * so blit, complete and release must run where that program is visible. blit replaces the fence,
 * complete blocks on it, and release drops it; the synchronized methods share only that fence.
 */
package com.pelmeria.natcam.rendering;

import android.opengl.GLES20;
import android.opengl.GLES30;

/**
 * Draws a GL_TEXTURE_2D over the whole viewport of the current surface
 */
public class GLBlitEncoder {

    /**
     * Builds one triangle from gl_VertexID with no vertex buffer. Vertex 0 gives uv (0,0) at
     * (-1,-1), vertex 1 gives uv (2,0) at (3,-1), and vertex 2 gives uv (0,2) at (-1,3). The
     * clipped triangle therefore covers the viewport, with uv running from 0 to 1 across it.
     */
    private static final String VERTEX_SHADER =
        "#version 300 es\n" +
        "out vec2 uv;\n" +
        "void main () {\n" +
        "    uv = vec2(float((gl_VertexID << 1) & 2), float(gl_VertexID & 2));\n" +
        "    gl_Position = vec4(uv * 2.0 - 1.0, 0.0, 1.0);\n" +
        "}\n";
    /**
     * tex is never set, so it keeps its default of texture unit 0, which is why blit binds on
     * GL_TEXTURE0.
     */
    private static final String FRAGMENT_SHADER =
        "#version 300 es\n" +
        "precision mediump float;\n" +
        "uniform sampler2D tex;\n" +
        "in vec2 uv;\n" +
        "out vec4 color;\n" +
        "void main () {\n" +
        "    color = texture(tex, uv);\n" +
        "}\n";
    private static final long FENCE_TIMEOUT_NSEC = 100000000L;
    private final int program;
    private long fence;

    private GLBlitEncoder (int program) {
        this.program = program;
    }

    /**
     * Builds the program, with a GL context current
     */
    public static GLBlitEncoder blitEncoder () {
        final int program = GLES20.glCreateProgram();
        final int vertexShader = compileShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER);
        final int fragmentShader = compileShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER);
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        GLES20.glLinkProgram(program);
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragmentShader);
        return new GLBlitEncoder(program);
    }

    private static int compileShader (int type, String source) {
        final int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }

    /**
     * Draws the texture, then fences the draw so complete() can wait for it
     */
    public synchronized void blit (int texture) {
        GLES20.glUseProgram(program);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 3);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        if (fence != 0)
            GLES30.glDeleteSync(fence);
        fence = GLES30.glFenceSync(GLES30.GL_SYNC_GPU_COMMANDS_COMPLETE, 0);
        // The flush submits the fence, so the wait in complete does not stall on commands that
        // were never sent.
        GLES20.glFlush();
    }

    /**
     * Waits until the last blit has finished reading its texture, so the engine may draw into it
     */
    public synchronized void complete () {
        if (fence == 0)
            return;
        // Waits at most 100 ms. The result is not checked, so the fence is deleted and cleared
        // even after a timeout.
        GLES30.glClientWaitSync(fence, 0, FENCE_TIMEOUT_NSEC);
        GLES30.glDeleteSync(fence);
        fence = 0;
    }

    public synchronized void release () {
        if (fence != 0)
            GLES30.glDeleteSync(fence);
        fence = 0;
        GLES20.glDeleteProgram(program);
    }
}
