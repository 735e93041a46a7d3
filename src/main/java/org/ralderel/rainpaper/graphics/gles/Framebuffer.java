/*
 * Wraps a GL framebuffer name. bind makes it the target of later draws, and also of
 * attachColorRenderTarget and assertCompleteness, which both act on whatever framebuffer is bound.
 */
package org.ralderel.rainpaper.graphics.gles;

import android.opengl.GLES20;

/**
 * A GLES 2.0 framebuffer object; getDefault() is the window's own framebuffer (name 0).
 */
public class Framebuffer {
    /**
     * A shared wrapper around name 0, made without glGenFramebuffers, so binding it sends drawing
     * back to the window.
     */
    private static final Framebuffer sDefault = new Framebuffer(0);

    private final int mName;

    private Framebuffer(int name) {
        mName = name;
    }

    /**
     * This calls into GL, so it needs a GL context current on this thread.
     */
    public Framebuffer() {
        int[] names = new int[1];
        GLES20.glGenFramebuffers(1, names, 0);
        mName = names[0];
    }

    public static Framebuffer getDefault() {
        return sDefault;
    }

    public void bind() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mName);
    }

    /** Attaches the texture to colour attachment {@code index} of the bound framebuffer. */
    public void attachColorRenderTarget(Texture texture, int index) {
        // Attaches mip level 0; an index of 0 maps to GL_COLOR_ATTACHMENT0.
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0 + index,
                GLES20.GL_TEXTURE_2D, texture.getName(), 0);
    }

    public void assertCompleteness() {
        int status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
        if (status != GLES20.GL_FRAMEBUFFER_COMPLETE) {
            throw new IllegalStateException("framebuffer incomplete: 0x" + Integer.toHexString(status));
        }
    }

    public void recycle() {
        GLES20.glDeleteFramebuffers(1, new int[] {mName}, 0);
    }
}
