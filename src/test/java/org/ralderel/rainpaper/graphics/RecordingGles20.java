package org.ralderel.rainpaper.graphics;

import android.opengl.GLES20;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Test helper: Robolectric's GLES20 shadow that also counts the vertices drawn with glDrawArrays
 * and the calls of glDrawElements (the full-screen and parallax quads), the textures made and the
 * widest batched quad, the textures deleted and the vertices (x, y, s, t each) of the quads that
 * glBufferSubData filled and glDrawElements drew.
 */
@Implements(GLES20.class)
public class RecordingGles20 extends ShadowGLES20 {
    public static int sVerticesDrawn;
    public static int sElementDraws;
    public static int sTexturesMade;

    @Implementation
    protected static void glDrawArrays(int mode, int first, int count) {
        sVerticesDrawn += count;
    }

    @Implementation
    protected static void glGenTextures(int n, int[] textures, int offset) {
        sTexturesMade += n;
        ShadowGLES20.glGenTextures(n, textures, offset);
    }

    /** Half the width of the widest quad that the quad batcher has given (x, y, u, v a vertex). */
    public static float sWidestQuadHalf;

    @Implementation
    protected static void glVertexAttribPointer(int index, int size, int type, boolean normalized, int stride, Buffer pointer) {
        FloatBuffer vertices = ((ByteBuffer) pointer).order(ByteOrder.nativeOrder()).asFloatBuffer();
        for (int i = 0; i + 4 < vertices.limit(); i += 24) {
            sWidestQuadHalf = Math.max(sWidestQuadHalf, (vertices.get(i + 4) - vertices.get(i)) / 2);
        }
    }

    public static int sTexturesDeleted;
    public static final List<float[]> sQuadsDrawn = new ArrayList<>();
    private static int sBuffersMade;
    private static int sArrayBuffer;
    private static final Map<Integer, float[]> sQuadVertices = new HashMap<>();

    @Implementation
    protected static void glDeleteTextures(int n, int[] textures, int offset) {
        sTexturesDeleted += n;
    }

    @Implementation
    protected static void glGenBuffers(int n, int[] buffers, int offset) {
        for (int i = 0; i < n; i++) {
            buffers[offset + i] = ++sBuffersMade;
        }
    }

    @Implementation
    protected static void glBindBuffer(int target, int buffer) {
        if (target == GLES20.GL_ARRAY_BUFFER) {
            sArrayBuffer = buffer;
        }
    }

    @Implementation
    protected static void glBufferSubData(int target, int offset, int size, Buffer data) {
        sQuadVertices.put(sArrayBuffer, ((FloatBuffer) data).array().clone());
    }

    @Implementation
    protected static void glDrawElements(int mode, int count, int type, int offset) {
        sElementDraws++;
        float[] quad = sQuadVertices.get(sArrayBuffer);
        if (quad != null) {
            sQuadsDrawn.add(quad);
        }
    }
}
