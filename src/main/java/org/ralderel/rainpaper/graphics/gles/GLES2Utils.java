package org.ralderel.rainpaper.graphics.gles;

import android.opengl.GLES20;
import android.util.Log;

public final class GLES2Utils {
    private static final String TAG = "GLES2Utils";

    private GLES2Utils() {
    }

    /** Reads and logs every pending GL error, leaving the error state clear. */
    public static void pumpErrors() {
        int error;
        while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
            Log.w(TAG, "GL error 0x" + Integer.toHexString(error));
        }
    }
}
