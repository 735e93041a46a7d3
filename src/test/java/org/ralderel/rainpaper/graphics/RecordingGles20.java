package org.ralderel.rainpaper.graphics;

import android.opengl.GLES20;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Test helper: Robolectric's GLES20 shadow that also counts the vertices drawn with glDrawArrays
 * and the calls of glDrawElements (the full-screen and parallax quads), the textures made and the
 * widest batched quad.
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

    @Implementation
    protected static void glDrawElements(int mode, int count, int type, int offset) {
        sElementDraws++;
    }
}
