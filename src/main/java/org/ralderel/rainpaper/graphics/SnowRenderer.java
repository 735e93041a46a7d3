/*
 * Draws a list of snowflakes as textured quads over the whole surface. onSurfaceCreated loads the
 * snow shape texture and builds a fresh shader program and quad batcher. onSurfaceChanged records
 * the size used for the viewport and the uSurfaceSize uniform. renderSnowflakes then submits every
 * snowflake in one prepare, add, finish pass.
 */
package org.ralderel.rainpaper.graphics;

import android.content.res.AssetManager;
import android.opengl.GLES20;

import java.util.List;

import org.ralderel.rainpaper.graphics.gles.ShaderProgram;
import org.ralderel.rainpaper.graphics.gles.Texture;
import org.ralderel.rainpaper.simulation.Snowflake;

public class SnowRenderer {

    private final AssetManager mAssetManager;
    private final TextureManager mTextureManager;
    private ShaderProgram mParticleProgram;
    private Texture mSnowShapes;
    private QuadRenderer mQuadRenderer;

    private int mSurfaceWidth;
    private int mSurfaceHeight;

    public SnowRenderer(AssetManager assetManager, TextureManager textureManager) {
        mAssetManager = assetManager;
        mTextureManager = textureManager;
    }

    public void onSurfaceChanged(int width, int height) {
        mSurfaceWidth = width;
        mSurfaceHeight = height;
    }

    public void onSurfaceCreated(double t) {
        mSnowShapes = mTextureManager.obtainTexture(mAssetManager, "images/snowshapes.png");
        ShaderManager.Obtainer obtainer = new ShaderManager.Obtainer()
                .setAssetManager(mAssetManager)
                .setVertexShader("shaders/snowflake.vert")
                .setFragmentShader("shaders/snowflake.frag")
                .bindAttributeLocation("iPosition", 0)
                .bindAttributeLocation("", 1);
        // obtainNew skips the manager's cache, so each surface creation builds a new program. It
        // is null if the build failed.
        mParticleProgram = obtainer.obtainNew();
        mQuadRenderer = new QuadRenderer();
    }

    public void renderSnowflakes(List<Snowflake> snowflakes) {
        GLES20.glViewport(0, 0, mSurfaceWidth, mSurfaceHeight);
        // Blending with one and one-minus-source-alpha composites colors already multiplied by
        // their alpha over what was drawn before.
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        mSnowShapes.bind(0);
        mParticleProgram.use();
        mParticleProgram.setUniformVec2("uSurfaceSize", mSurfaceWidth, mSurfaceHeight);
        mQuadRenderer.prepare(mSnowShapes);
        mQuadRenderer.addSnowflakeQuads(snowflakes);
        mQuadRenderer.finish();
    }
}
