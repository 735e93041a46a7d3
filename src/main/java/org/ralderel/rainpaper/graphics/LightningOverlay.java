/*
 * Adds lightning flashes by blending one of five overlay textures over a rendered scene with an
 * animated alpha. update drives that alpha through a queue of tweens, played one at a time from
 * the head. render draws the scene and the overlay into a caller's texture with a full-screen
 * quad. setRainProperties must run before update, which reads the lightning chance from the stored
 * properties, and onSurfaceCreated must run before render.
 */
package org.ralderel.rainpaper.graphics;

import android.content.res.AssetManager;
import android.opengl.GLES20;

import java.util.ArrayList;
import java.util.Queue;
import java.util.Random;
import java.util.concurrent.LinkedBlockingQueue;

import org.ralderel.rainpaper.graphics.gles.Framebuffer;
import org.ralderel.rainpaper.graphics.gles.ShaderProgram;
import org.ralderel.rainpaper.graphics.gles.Texture;
import org.ralderel.rainpaper.simulation.RainProperties;
import org.ralderel.rainpaper.tweening.QuinticEaseOutTween;
import org.ralderel.rainpaper.tweening.Tweenable;
import org.ralderel.rainpaper.utils.MathUtils;

class LightningOverlay {
    private final FullScreenQuad mFullScreenQuad;
    private final AssetManager mAssetManager;
    private final ShaderManager mShaderManager;
    private ShaderProgram mShaderProgram;
    private Framebuffer mFramebuffer;

    private final Random mRandom = new Random();
    private final ArrayList<Texture> mVariations = new ArrayList<>();
    private int mActiveVariationIndex = 0;
    private final Tweenable<Double> mAlpha = new Tweenable<>(0.0);
    private final Queue<QuinticEaseOutTween> mTweens = new LinkedBlockingQueue<>();
    /**
     * Countdown to the next roll for a strike; it only decreases while no tweens are queued.
     */
    private double mTimer = 0.0;

    private RainProperties mRainProperties;

    LightningOverlay(AssetManager assetManager, ShaderManager shaderManager,
            FullScreenQuad fullScreenQuad) {
        mAssetManager = assetManager;
        mShaderManager = shaderManager;
        mFullScreenQuad = fullScreenQuad;
    }

    private void loadTextures() {
        mVariations.clear();
        for (int i = 0; i < 5; ++i) {
            mVariations.add(Texture.createFromPkmAsset(mAssetManager, "images/lightning"+(i+1)));
        }
    }

    private void randomizeVariation() {
        if (mVariations.isEmpty())
            return;
        mActiveVariationIndex = mRandom.nextInt(mVariations.size());
    }

    private void unloadTextures() {
        for (Texture texture: mVariations) {
            texture.recycle();
        }
        mVariations.clear();
    }

    public void onSurfaceCreated() {
        mFramebuffer = new Framebuffer();
        ShaderManager.Obtainer obtainer = new ShaderManager.Obtainer()
                .setAssetManager(mAssetManager)
                .setVertexShader("shaders/passthrough_invy.vert")
                .setFragmentShader("shaders/overlay.frag")
                .bindAttributeLocation("iPosition", 0)
                .bindAttributeLocation("", 1);
        mShaderProgram = obtainer.obtainFromManager(mShaderManager);
        mShaderProgram.use();
        // Sampler units are set once and stay in the program. render binds the scene to unit 0 and
        // the overlay to unit 1 to match.
        mShaderProgram.setUniformInt("uBackgroundSampler", 0);
        mShaderProgram.setUniformInt("uOverlaySampler", 1);
    }

    public Texture render(Texture scene, Texture renderTarget) {
        // With no overlay loaded, or alpha within 0.0001 of zero, the scene texture is returned as
        // is, so callers must use the returned texture rather than assume renderTarget was
        // written.
        if (mVariations.isEmpty() || Math.abs(mAlpha.get()) <= 0.0001)
            return scene;

        mFramebuffer.bind();
        mFramebuffer.attachColorRenderTarget(renderTarget, 0);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glViewport(0, 0, renderTarget.getWidth(), renderTarget.getHeight());
        GLES20.glDisable(GLES20.GL_BLEND);
        mShaderProgram.use();
        mShaderProgram.setUniformDouble("uOverlayAlpha", mAlpha.get());
        scene.bind(0);
        mVariations.get(mActiveVariationIndex).bind(1);
        mFullScreenQuad.render();
        return renderTarget;
    }

    void setRainProperties(RainProperties properties) {
        // Textures load when the chance turns positive with none loaded, and are released when it
        // drops to zero or below. Otherwise the loaded set is kept.
        if (mVariations.isEmpty()) {
            if (properties.mLightningChance > 0.0)
                loadTextures();
        } else if (properties.mLightningChance <= 0.0)
            unloadTextures();
        mRainProperties = properties;
    }

    public void update(double dt) {
        if (mRainProperties.mLightningChance <= 0.0)
            return;

        if (mTweens.isEmpty()) {
            mTimer = Math.max(0.0, mTimer - dt);
            if (mTimer <= 0.0) {
                // Each time the timer reaches zero, one roll against the chance decides whether a
                // strike starts. The timer is then reset by lerp between 1.5 and 5.2 with a random
                // fraction, whether or not a strike began.
                if (mRandom.nextDouble() < mRainProperties.mLightningChance) {
                    mAlpha.set(0.0);
                    mTweens.clear();
                    mTweens.add(new QuinticEaseOutTween(mAlpha, 1.0, 0.025));
                    // A strike is a rise to full alpha, then two to six quick flashes at random
                    // levels from 0.1 to 1.0, then a return to full alpha and a fade to zero. For
                    // example, with 3 flashes the queue holds 6 tweens.
                    int flashes = mRandom.nextInt(5) + 2;
                    for (int i = 0; i < flashes; ++i) {
                        QuinticEaseOutTween tween = new QuinticEaseOutTween(mAlpha,
                                MathUtils.lerp(0.1, 1.0, mRandom.nextDouble()),
                                0.025);
                        mTweens.add(tween);
                    }
                    mTweens.add(new QuinticEaseOutTween(mAlpha, 1.0, 0.1));
                    mTweens.add(new QuinticEaseOutTween(mAlpha, 0.0, 0.25));
                }
                mTimer = MathUtils.lerp(1.5, 5.2, mRandom.nextDouble());
            }
        } else {
            QuinticEaseOutTween currentTween = mTweens.peek();
            if (currentTween != null) {
                currentTween.update(dt);
                if (currentTween.isFinished()) {
                    mTweens.remove();
                    // After each finished tween there is a one-in-four chance of switching the
                    // overlay texture, so a single strike can show several shapes.
                    if (mRandom.nextDouble() < 0.25) {
                        randomizeVariation();
                    }
                }
            }
        }
    }
}
