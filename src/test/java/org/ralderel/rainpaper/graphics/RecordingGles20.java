package org.ralderel.rainpaper.graphics;

import android.opengl.GLES20;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

/**
 * Test helper: Robolectric's GLES20 shadow that also counts the vertices drawn with glDrawArrays
 * and the calls of glDrawElements (the full-screen and parallax quads), and the textures made.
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

    @Implementation
    protected static void glDrawElements(int mode, int count, int type, int offset) {
        sElementDraws++;
    }
}
