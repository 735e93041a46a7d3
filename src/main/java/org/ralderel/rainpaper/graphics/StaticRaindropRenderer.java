/*
 * Keeps a persistent RGBA texture of static raindrops and draws into it offscreen through its own
 * framebuffer with the drop shaders. Calls must come in order: onSurfaceCreated builds the
 * framebuffer and program, onSurfaceChanged then creates a cleared target of the surface size, and
 * only after that can renderAndWipe run. getRenderTarget exposes the accumulated texture.
 */
package org.ralderel.rainpaper.graphics;

import android.content.res.AssetManager;
import android.opengl.GLES20;

import org.ralderel.rainpaper.graphics.gles.Framebuffer;
import org.ralderel.rainpaper.graphics.gles.ShaderProgram;
import org.ralderel.rainpaper.graphics.gles.Texture;
import org.ralderel.rainpaper.simulation.RainSimulator;

/**
 * Draws the static raindrops into its own render target, which keeps them between frames, and
 * wipes them away where the simulator's running drops have passed.
 */
class StaticRaindropRenderer extends RaindropRenderer {
    private final ShaderManager mShaderManager;
    private ShaderProgram mShaderProgram;
    private Texture mRenderTarget;
    private Framebuffer mFramebuffer;

    StaticRaindropRenderer(AssetManager assetManager, TextureManager textureManager,
            ShaderManager shaderManager) {
        super(assetManager, textureManager);
        mShaderManager = shaderManager;
    }

    Texture getRenderTarget() {
        return mRenderTarget;
    }

    @Override
    public void onSurfaceCreated() {
        super.onSurfaceCreated();

        mFramebuffer = new Framebuffer();
        // Null makes the next onSurfaceChanged create a target without recycling one that was made
        // before this call.
        mRenderTarget = null;
        mShaderProgram = new ShaderManager.Obtainer()
                .setAssetManager(mAssetManager)
                .setVertexShader("shaders/drop.vert")
                .setFragmentShader("shaders/drop.frag")
                .bindAttributeLocation("iPosition", 0)
                .obtainFromManager(mShaderManager);
    }

    void onSurfaceChanged(int width, int height) {
        // Each resize replaces the target, so drops drawn at the old size are discarded and the
        // new target starts cleared to transparent.
        if (mRenderTarget != null)
            mRenderTarget.recycle();
        mRenderTarget = Texture.createRgba(width, height);
        mFramebuffer.bind();
        mFramebuffer.attachColorRenderTarget(mRenderTarget, 0);
        GLES20.glClearColor(0, 0, 0, 0);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
    }

    public void renderAndWipe(RainSimulator simulator) {
        // The viewport uses the target's size, so onSurfaceChanged must have run first; until then
        // mRenderTarget is null.
        int width = mRenderTarget.getWidth();
        int height = mRenderTarget.getHeight();
        mFramebuffer.bind();
        GLES20.glViewport(0, 0, width, height);
        GLES20.glEnable(GLES20.GL_BLEND);

        mShaderProgram.use();
        mShaderProgram.setUniformVec2("uSurfaceSize", width, height);

        // New static drops are drawn over the ones already there.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        // The two passes are separate prepare/finish pairs, one for each blend function.
        prepare();
        simulator.addStaticRaindropsToRenderer(mQuadRenderer);
        finish();

        // The wipe quads keep only what lies outside their shapes.
        GLES20.glBlendFunc(GLES20.GL_ZERO, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        // Each wipe pixel leaves destination times (1 minus source alpha): a wipe alpha of 1
        // clears the pixel, 0.25 keeps 75% of it, and 0 leaves it as it is.
        prepare();
        simulator.addWipeQuadsToRenderer(mQuadRenderer, width, height);
        finish();
    }
}
