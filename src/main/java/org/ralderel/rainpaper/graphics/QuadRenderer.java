/*
 * Java face of a native quad batcher. The JNI library is loaded and init is called once, when the
 * class initializes. Each instance owns a native handle from construct, which finalize releases
 * through free.
 */
package org.ralderel.rainpaper.graphics;

import java.util.List;

import org.ralderel.rainpaper.graphics.gles.Texture;
import org.ralderel.rainpaper.simulation.Snowflake;

public final class QuadRenderer {
    static {
        System.loadLibrary("rainpaper-jni");
        init();
    }

    private final long mHandle;

    private static native long construct();

    private static native void init();

    public QuadRenderer() {
        mHandle = construct();
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            free();
        } finally {
            super.finalize();
        }
    }

    private native void free();

    public native void prepare(Texture textureStrip);

    public native void addSnowflakeQuads(List<Snowflake> snowflakes);

    public native void finish();
}
