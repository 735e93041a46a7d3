/*
 * Composites the rain texture with optional background and foreground textures into a viewport the
 * size of the surface, using one shader program. Setters store the tint and scroll settings.
 * Changing the tint or the scrollable flag marks the shader parameters dirty, and the program is
 * rebuilt with USE_TINT or SCROLLABLE defines at the start of the next blend. onSurfaceCreated
 * sets the same flag for each new GL context, so the first blend builds the program. The rain
 * texture coordinates are scaled and centred to crop a padding border, and are shifted by the rain
 * scroll offset when both scroll flags are set.
 */
package org.ralderel.rainpaper.graphics;

import android.content.res.AssetManager;
import android.graphics.Color;
import android.opengl.GLES20;

import org.ralderel.rainpaper.graphics.gles.ShaderProgram;
import org.ralderel.rainpaper.graphics.gles.Texture;

class Blender
{
    private final AssetManager mAssetManager;
    private final FullScreenQuad mFullScreenQuad;
    private final ParallaxQuad mParallaxQuad;

    private int mSurfaceWidth;
    private int mSurfaceHeight;

    /**
     * Null until the first blend after the dirty flag is set. It is built with obtainNew rather
     * than taken from a ShaderManager, and updateShaders recycles it before each rebuild.
     */
    private ShaderProgram mBlendProgram = null;

    /**
     * The default is opaque white, which biases to 89 per channel (255 * 0.35 = 89.25), so
     * USE_TINT is defined by default.
     */
    private int mTint = 0xFFFFFFFF;
    private boolean mScrollable = false;
    private boolean mScrollRain = false;
    private double mRainScrollOffsetX = 0.0f;
    private double mRainScrollOffsetY = 0.0f;

    /**
     * Set to true to trigger a shader update during the next frame.
     */
    private boolean mShaderParamsDirty = false;


    Blender(AssetManager assetManager,
                   FullScreenQuad fullScreenQuad,
                   ParallaxQuad parallaxQuad)
    {
        mAssetManager = assetManager;
        mFullScreenQuad = fullScreenQuad;
        mParallaxQuad = parallaxQuad;
    }

    /**
     * Returns the tint with its colour channels scaled down, keeping its alpha.
     */
    private int getBiasedTint()
    {
        int r = Color.red(mTint);
        int g = Color.green(mTint);
        int b = Color.blue(mTint);
        int a = Color.alpha(mTint);

        final double BIAS = 0.35;
        r = Math.min(255, (int)(r * BIAS));
        g = Math.min(255, (int)(g * BIAS));
        b = Math.min(255, (int)(b * BIAS));

        return Color.argb(a, r, g, b);
    }

    /**
     * Alpha is ignored, so a tint counts only when at least one colour channel is non-zero. After
     * biasing, a channel of 2 becomes 0.7 and truncates to 0, while a channel of 3 becomes 1.
     */
    private static boolean isTintEffective(int tint)
    {
        int r = Color.red(tint);
        int g = Color.green(tint);
        int b = Color.blue(tint);
        return r != 0 || g != 0 || b != 0;
    }

    /**
     * Recycles the old program and compiles a new one whose defines match the current tint and
     * scroll state. The sampler units 0, 1 and 2 match the units that blend binds the rain,
     * background and foreground textures to.
     */
    private void updateShaders()
    {
        if (mBlendProgram != null)
        {
            mBlendProgram.recycle();
            mBlendProgram = null;
        }

        ShaderManager.Obtainer obtainer = new ShaderManager.Obtainer()
                .setAssetManager(mAssetManager)
                .setVertexShader("shaders/rain.vert")
                .setFragmentShader("shaders/rain.frag")
                .bindAttributeLocation("iPosition", 0)
                .bindAttributeLocation("iTexCoord", 1);

        // This uses the same biased test that blend uses before setting uTint, so uTint is only
        // set when the program was built with USE_TINT.
        if (isTintEffective(getBiasedTint()))
        {
            obtainer.define("USE_TINT");
        }

        if (mScrollable)
        {
            obtainer.define("SCROLLABLE");
        }

        mBlendProgram = obtainer.obtainNew();
        mBlendProgram.use();
        mBlendProgram.setUniformInt("uRainSampler",       0);
        mBlendProgram.setUniformInt("uBackgroundSampler", 1);
        mBlendProgram.setUniformInt("uForegroundSampler", 2);
    }

    void blend(Texture rainTexture,
               Texture backgroundTexture,
               Texture foregroundTexture)
    {
        // Paint to screen
        GLES20.glViewport(0, 0, mSurfaceWidth, mSurfaceHeight);
        GLES20.glDisable(GLES20.GL_BLEND);

        // Without the dirty flag set by onSurfaceCreated, mBlendProgram would still be null on the
        // first frame of a new context.
        if (mShaderParamsDirty)
        {
            updateShaders();
            mShaderParamsDirty = false;
        }

        mBlendProgram.use();
        mBlendProgram.setUniformVec2("uOOSurfaceSize",
                1.0 / mSurfaceWidth,
                1.0 / mSurfaceHeight);

        // Texcoord scale is for stretching the texture image to account for the fact that the
        // effective size of the texture we use, the quad we paint, does not exactly match the
        // screen aspect ratio.
        // Offset is for handling any leftover space there might be.
        final double RAIN_SURFACE_PADDING = mScrollable && mScrollRain ? 120 : 40;
        // With padding 40 and a width of 1080, the scale is 1080 / 1120 ≈ 0.964 and the centring
        // offset is (1 - 0.964) / 2 ≈ 0.018. With padding 120 the scale is 0.9 and the offset is
        // 0.05.
        double rainTexCoordScaleX = 1.0 / ((RAIN_SURFACE_PADDING + mSurfaceWidth) / (double)mSurfaceWidth);
        double rainTexCoordScaleY = 1.0 / ((RAIN_SURFACE_PADDING + mSurfaceHeight) / (double)mSurfaceHeight);
        // The scroll offset counts only when both mScrollable and mScrollRain are set. Otherwise
        // the rain stays centred.
        double rainTexCoordOffsetX = mScrollable && mScrollRain ? +mRainScrollOffsetX : 0;
        double rainTexCoordOffsetY = mScrollable && mScrollRain ? +mRainScrollOffsetY : 0;
        mBlendProgram.setUniformVec2("uRainTexCoordScale", rainTexCoordScaleX, rainTexCoordScaleY);
        mBlendProgram.setUniformVec2("uRainTexCoordOffset",
                rainTexCoordOffsetX + (1.0f - rainTexCoordScaleX) / 2.0f,
                rainTexCoordOffsetY + (1.0f - rainTexCoordScaleY) / 2.0f);

        // Tint the rain beams...
        int tint = getBiasedTint();
        if (isTintEffective(tint))
        {
            mBlendProgram.setUniformRgba("uTint", tint);
        }

        rainTexture.bind(0);
        // A null background or foreground leaves whatever texture was previously bound on that
        // unit.
        if (backgroundTexture != null)
        {
            backgroundTexture.bind(1);
        }
        if (foregroundTexture != null)
        {
            foregroundTexture.bind(2);
        }

        // The choice of quad follows the same flag that selects the SCROLLABLE define.
        if (mScrollable)
        {
            mParallaxQuad.render();
        }
        else
        {
            mFullScreenQuad.render();
        }
    }

    void onSurfaceChanged(int width, int height)
    {
        mSurfaceWidth = width;
        mSurfaceHeight = height;
    }

    public void onSurfaceCreated()
    {
        // OpenGL context will be new,
        // so indicate that shader creation is required.
        mShaderParamsDirty = true;
    }

    /**
     * These are per-frame uniforms, so no shader rebuild is needed, and they have no effect unless
     * both scroll flags are set.
     */
    void setRainScrollOffset(double scrollOffsetX, double scrollOffsetY)
    {
        mRainScrollOffsetX = scrollOffsetX;
        mRainScrollOffsetY = scrollOffsetY;
    }

    /**
     * No rebuild is needed here, because the rain padding and offset are recomputed on every
     * blend.
     */
    void setScrollRain(boolean scrollRain)
    {
        mScrollRain = scrollRain;
    }

    void setScrollable(boolean scrollable)
    {
        if (scrollable != mScrollable)
        {
            mShaderParamsDirty = true;
        }

        mScrollable = scrollable;
    }

    void setTint(int tint)
    {
        // Any change triggers a rebuild, even when the effective-tint test gives the same answer
        // as before.
        if (tint != mTint)
        {
            mShaderParamsDirty = true;
        }

        mTint = tint;
    }
}
