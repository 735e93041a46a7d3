/*
 * Wraps a rain simulator implemented in a native library: each instance holds a handle from
 * construct, takes properties and area through setters, advances with tick, and writes its drops
 * and wipe quads into a QuadRenderer.
 */
package org.ralderel.rainpaper.simulation;

import org.ralderel.rainpaper.graphics.QuadRenderer;

/**
 * A class which is used to simulate particles for a cinemagraph, and generate the quads for rendering.
 */
public final class RainSimulator {
    static {
        // Runs once in the static initializer, so the native methods are bound before the first
        // construct call.
        System.loadLibrary("rainpaper-jni");
    }
    private final long mHandle = construct();
    private static native long construct();
    private native void free();
    public native void setProperties(final RainProperties p);
    public native void setArea(final double w, final double h);

    public native void addDynamicRaindropsToRenderer(final QuadRenderer r);
    public native void addStaticRaindropsToRenderer(final QuadRenderer r);
    public native void addWipeQuadsToRenderer(final QuadRenderer r, final int w, final int h);

    public native boolean hasDynamicRaindrops();

    public native void tick();

    @SuppressWarnings("FinalizeDeclaration")
    @Override
    protected void finalize() throws Throwable {
        try {
            // The finally block still reaches super.finalize if free throws.
            free();
        } finally {
            super.finalize();
        }
    }
}
