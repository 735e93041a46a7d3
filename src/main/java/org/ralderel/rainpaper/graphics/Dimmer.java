/*
 * Darkens what is already in the current framebuffer by drawing a full-screen quad with a dim
 * shader under standard alpha blending. onSurfaceCreated takes the program from the shared
 * ShaderManager and has to run for each new GL context before dim. Only the iPosition attribute is
 * bound.
 */
package org.ralderel.rainpaper.graphics;

import android.content.res.AssetManager;
import android.opengl.GLES20;

import org.ralderel.rainpaper.graphics.gles.ShaderProgram;

public class Dimmer
{
    private final AssetManager mAssetManager;
    private final ShaderManager mShaderManager;
    private final FullScreenQuad mFullScreenQuad;

    private ShaderProgram mDimProgram;

    Dimmer(AssetManager assetManager,
           ShaderManager shaderManager,
           FullScreenQuad fullScreenQuad)
    {
        mAssetManager   = assetManager;
        mShaderManager  = shaderManager;
        mFullScreenQuad = fullScreenQuad;
    }

    /**
     * @param amount Amount of dimming passed to the dim shader
     */
    void dim(double amount)
    {
        // The amount is narrowed to a float uniform. Blending is left enabled on return, while the
        // other passes here disable it themselves before drawing.
        mDimProgram.use();
        mDimProgram.setUniformFloat("uDimAmount", (float)amount);

        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        mFullScreenQuad.render();
    }

    public void onSurfaceCreated()
    {
        mDimProgram = new ShaderManager.Obtainer()
                .setAssetManager(mAssetManager)
                .setVertexShader("shaders/dim.vert")
                .setFragmentShader("shaders/dim.frag")
                .bindAttributeLocation("iPosition", 0)
                .obtainFromManager(mShaderManager);
    }
}
