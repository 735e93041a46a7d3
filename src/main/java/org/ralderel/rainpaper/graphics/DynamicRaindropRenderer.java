/*
 * Draws the simulator's dynamic raindrops as textured quads into an RGBA texture the size of the
 * surface, using the shape atlas and quad batcher from RaindropRenderer. onSurfaceCreated must run
 * first to make the framebuffer and program. onSurfaceChanged then allocates the texture and
 * attaches it to that framebuffer, and only after that can renderToCurrentFramebuffer draw. Other
 * code reads the texture and framebuffer through the two getters.
 */
package org.ralderel.rainpaper.graphics;

import android.content.res.AssetManager;
import android.opengl.GLES20;

import org.ralderel.rainpaper.graphics.gles.Framebuffer;
import org.ralderel.rainpaper.graphics.gles.ShaderProgram;
import org.ralderel.rainpaper.graphics.gles.Texture;
import org.ralderel.rainpaper.simulation.RainSimulator;

class DynamicRaindropRenderer extends RaindropRenderer {
    private ShaderManager mShaderManager;
    private ShaderProgram mShaderProgram;
    private Texture mRenderTarget;
    private Framebuffer mFramebuffer;

    Framebuffer getFramebuffer() {
        return mFramebuffer;
    }

    Texture getRenderTarget() {
        return mRenderTarget;
    }

    DynamicRaindropRenderer(AssetManager assetManager, TextureManager textureManager,
            ShaderManager shaderManager) {
        super(assetManager, textureManager);
        mShaderManager = shaderManager;
    }

    void onSurfaceChanged(int width, int height) {
        if (mRenderTarget != null)
            mRenderTarget.recycle();
        mRenderTarget = Texture.createRgba(width, height);
        mFramebuffer.bind();
        mFramebuffer.attachColorRenderTarget(mRenderTarget, 0);
    }

    @Override
    public void onSurfaceCreated() {
        super.onSurfaceCreated();

        mFramebuffer = new Framebuffer();
        // Cleared so that the next onSurfaceChanged does not recycle a texture made before this
        // surface was created.
        mRenderTarget = null;

        // Create shader program
        ShaderManager.Obtainer obtainer = new ShaderManager.Obtainer()
                .setAssetManager(mAssetManager)
                .setVertexShader("shaders/drop.vert")
                .setFragmentShader("shaders/drop.frag")
                .bindAttributeLocation("iPosition", 0)
                .bindAttributeLocation("", 1);
        mShaderProgram = obtainer.obtainFromManager(mShaderManager);
    }

    /**
     * Draws into whichever framebuffer is bound when this is called, with the viewport taken from
     * the render target. With no dynamic raindrops it returns before touching blend state,
     * viewport or program.
     */
    public void renderToCurrentFramebuffer(RainSimulator simulator) {
        if (!simulator.hasDynamicRaindrops())
            return;

        GLES20.glViewport(0, 0, mRenderTarget.getWidth(), mRenderTarget.getHeight());
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        mShaderProgram.use();
        mShaderProgram.setUniformVec2("uSurfaceSize", mRenderTarget.getWidth(),
                mRenderTarget.getHeight());
        prepare();
        simulator.addDynamicRaindropsToRenderer(mQuadRenderer);
        finish();
    }
}
