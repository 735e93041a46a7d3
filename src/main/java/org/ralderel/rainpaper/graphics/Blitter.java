/*
 * Draws textures into the currently bound framebuffer or into a given one, using three programs
 * that onSurfaceCreated takes from the ShaderManager. onSurfaceCreated has to run for each new GL
 * context before any blit. Every draw sets the viewport to the paint area, disables blending,
 * binds the source to texture unit 0, selects a program and renders either the full-screen quad or
 * a parallax quad. Video frames in an OES external texture are copied into a framebuffer through a
 * texture-coordinate matrix. Regular textures are drawn with the passthrough vertex shader, or
 * with passthrough_invy when invert is set.
 */
package org.ralderel.rainpaper.graphics;

import android.content.res.AssetManager;
import android.graphics.Rect;
import android.opengl.GLES20;

import org.ralderel.rainpaper.graphics.gles.Framebuffer;
import org.ralderel.rainpaper.graphics.gles.ShaderProgram;
import org.ralderel.rainpaper.graphics.gles.Texture;

class Blitter
{
    private final ShaderManager mShaderManager;
    private final AssetManager  mAssetManager;
    private final FullScreenQuad mFullScreenQuad;
    private final ParallaxQuad mParallaxQuad;

    /**
     * These three programs stay null until onSurfaceCreated runs, so any blit before then fails on
     * a null program.
     */
    private ShaderProgram mBlitProgram;
    private ShaderProgram mBlitInvertedProgram;
    private ShaderProgram mBlitVideoProgram;

    Blitter(ShaderManager shaderManager,
            AssetManager assetManager,
            FullScreenQuad fullScreenQuad,
            ParallaxQuad parallaxQuad)
    {
        mShaderManager = shaderManager;
        mAssetManager = assetManager;
        mFullScreenQuad = fullScreenQuad;
        mParallaxQuad = parallaxQuad;
    }

    /**
     * Blit the OES Video texture to a normal texture.
     */
    void blitOESVideoTexture(Texture textureOES,
                             Framebuffer targetFbo,
                             Rect paintArea,
                             float[] texCoordsTransform)
    {
        // Paint the video to the texture.
        targetFbo.bind();
        // The viewport is relative to targetFbo, so paintArea selects the region of the target
        // texture that receives the video.
        GLES20.glViewport(paintArea.left, paintArea.top, paintArea.width(), paintArea.height());
        GLES20.glDisable(GLES20.GL_BLEND);

        // The external texture goes on unit 0, which is the only unit this method binds.
        textureOES.bindOES(0);

        mBlitVideoProgram.use();
        // The caller's 4x4 matrix is passed unchanged as the uTexCoordTransform uniform.
        mBlitVideoProgram.setUniformMat4("uTexCoordTransform", texCoordsTransform);
        mFullScreenQuad.render();
    }

    /**
     * Blit the OES Video texture to a normal texture, using the given quad.
     */
    void blitOESVideoTextureSubregion(Texture textureOES,
                             Framebuffer targetFbo,
                             Rect paintArea,
                             float[] texCoordsTransform,
                             ParallaxQuad parallaxQuad) {
        // Paint the video to the texture.
        targetFbo.bind();
        GLES20.glViewport(paintArea.left, paintArea.top, paintArea.width(), paintArea.height());
        GLES20.glDisable(GLES20.GL_BLEND);

        textureOES.bindOES(0);

        mBlitVideoProgram.use();
        mBlitVideoProgram.setUniformMat4("uTexCoordTransform", texCoordsTransform);
        // This renders the parallaxQuad argument rather than the mParallaxQuad field, so the
        // caller chooses the geometry.
        parallaxQuad.render();
    }

    /**
     * No framebuffer is bound here, so the texture lands in whichever one the caller has bound.
     */
    void blitToCurrentFramebuffer(Texture texture, Rect paintArea, boolean invert)
    {
        // Paint the texture to the screen.
        GLES20.glViewport(paintArea.left, paintArea.top, paintArea.width(), paintArea.height());
        GLES20.glDisable(GLES20.GL_BLEND);

        texture.bind(0);

        if (invert)
        {
            mBlitInvertedProgram.use();
        }
        else
        {
            mBlitProgram.use();
        }

        mFullScreenQuad.render();
    }

    void blitToCurrentFramebuffer(Texture texture, boolean invert)
    {
        // The paint area is the texture's own size from the origin, not the surface size. A
        // 512x256 texture gets a viewport of (0, 0, 512, 256).
        Rect screenRect = new Rect(0, 0, texture.getWidth(), texture.getHeight());
        blitToCurrentFramebuffer(texture, screenRect, invert);
    }

    /**
     * Programs come from the shared manager rather than being built privately, and are fetched
     * again for each new context.
     */
    public void onSurfaceCreated()
    {
        mBlitProgram = new ShaderManager.Obtainer()
            .setAssetManager(mAssetManager)
            .setVertexShader("shaders/passthrough.vert")
            .setFragmentShader("shaders/blit.frag")
            .bindAttributeLocation("iPosition", 0)
            .bindAttributeLocation("iTexCoord", 1)
            .obtainFromManager(mShaderManager);

        mBlitInvertedProgram = new ShaderManager.Obtainer()
            .setAssetManager(mAssetManager)
            .setVertexShader("shaders/passthrough_invy.vert")
            .setFragmentShader("shaders/blit.frag")
            .bindAttributeLocation("iPosition", 0)
            .bindAttributeLocation("iTexCoord", 1)
            .obtainFromManager(mShaderManager);

        mBlitVideoProgram = new ShaderManager.Obtainer()
            .setAssetManager(mAssetManager)
            .setVertexShader("shaders/blit_video.vert")
            .setFragmentShader("shaders/blit_video.frag")
            .bindAttributeLocation("iPosition", 0)
            .bindAttributeLocation("iTexCoord", 1)
            .obtainFromManager(mShaderManager);
    }

    /**
     * Same pass as a non-inverted blit, but it renders the parallax quad owned by this class.
     */
    void renderParallax(Texture texture, Rect paintArea)
    {
        // Paint the texture to the screen.
        GLES20.glViewport(paintArea.left, paintArea.top, paintArea.width(), paintArea.height());
        GLES20.glDisable(GLES20.GL_BLEND);

        texture.bind(0);

        mBlitProgram.use();

        mParallaxQuad.render();
    }
}
