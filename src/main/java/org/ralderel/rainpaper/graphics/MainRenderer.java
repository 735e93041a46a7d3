/*
 * Draws an animated weather wallpaper with OpenGL ES 2: a still or video background, optionally
 * blurred for fog, flashed by lightning, covered by simulated raindrops or snowflakes, scrolled
 * for parallax and dimmed. GLSurfaceView calls onSurfaceCreated, then onSurfaceChanged, then
 * onDrawFrame for each frame; onDrawFrame advances the rain and snow simulators and render
 * composes the layers. EventBus events and setOffsets queue their GL work through
 * Callbacks.queueEvent, so textures, framebuffers and simulators are changed on the renderer
 * thread. The background and foreground textures are the central shared state: their sizes drive
 * the lightning targets, the foreground render target and the scroll rectangle.
 */
package org.ralderel.rainpaper.graphics;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;

import androidx.preference.PreferenceManager;

import com.google.gson.Gson;

import java.util.Date;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.ralderel.rainpaper.backgrounds.BackgroundAdjuster;
import org.ralderel.rainpaper.backgrounds.BackgroundStorage;
import org.ralderel.rainpaper.events.BackgroundChangedEvent;
import org.ralderel.rainpaper.events.DimAmountChangedEvent;
import org.ralderel.rainpaper.events.RainScaleChangedEvent;
import org.ralderel.rainpaper.events.ScrollSettingsChangedEvent;
import org.ralderel.rainpaper.events.WeatherDataChangedEvent;
import org.ralderel.rainpaper.graphics.gles.Framebuffer;
import org.ralderel.rainpaper.graphics.gles.GLES2Utils;
import org.ralderel.rainpaper.graphics.gles.Texture;
import org.ralderel.rainpaper.simulation.RainProperties;
import org.ralderel.rainpaper.simulation.RainSimulator;
import org.ralderel.rainpaper.simulation.SnowProperties;
import org.ralderel.rainpaper.simulation.SnowSimulator;
import org.ralderel.rainpaper.utils.MathUtils;
import org.ralderel.rainpaper.utils.SystemUtils;
import org.ralderel.rainpaper.weather.Presets;
import org.ralderel.rainpaper.weather.WeatherData;

public class MainRenderer implements GLSurfaceView.Renderer {
    private final Context mContext;
    /**
     * Supplies queueEvent, which each EventBus handler and setOffsets use to run work on the GL
     * thread, and requestRender, which schedules another onDrawFrame.
     */
    private final Callbacks mCallbacks;
    /**
     * Display pixel count, fixed at construction; onSurfaceCreated divides it by 1280x720 to scale
     * the snow renderer.
     */
    private final double mScreenArea;

    /**
     * Start time of the previous frame. onSurfaceCreated and onSurfaceChanged reset it so the
     * first frame after a surface change does not see a huge time step.
     */
    private long mLastFrameStartTimeMS;
    private int mSurfaceWidth;
    private int mSurfaceHeight;

    /**
     * Volatile because WeatherDataChangedEvent writes it on the EventBus posting thread while the
     * GL thread reads it in render and onDrawFrame.
     */
    private volatile WeatherData mWeatherData = Presets.getClearPreset();
    /**
     * Weather events whose creation time is not newer than this are dropped, so older sticky
     * events cannot overwrite newer data.
     */
    private volatile long mWeatherDataLastSet = new Date().getTime();

    private final RainSimulator mRainSimulator;
    private final SnowSimulator mSnowSimulator;

    private final FullScreenQuad mFullScreenQuad;
    private final ParallaxQuad mParallaxQuad;

    private final BlurRenderer mBlurRenderer;
    private final LightningOverlay mLightningOverlay;
    private final StaticRaindropRenderer mStaticRaindropRenderer;
    private final DynamicRaindropRenderer mDynamicRaindropRenderer;
    private final Blitter mBlitter;
    private final Blender mBlender;
    private final SnowRenderer mSnowRenderer;
    private final Dimmer mDimmer;

    /**
     * Full-resolution background and a low-resolution copy used as the foreground when dynamic
     * raindrops are blended; for video, both are render targets filled each frame.
     */
    private Texture mBackgroundTexture;
    private Texture mForegroundTexture;
    private Texture mLightningRenderTargetBg;
    private Texture mLightningRenderTargetFg;
    /**
     * Holds a downsampled copy of the background whenever blur or lightning has changed it, so the
     * foreground matches what is drawn.
     */
    private Texture mForegroundRenderTarget;
    private Framebuffer mForegroundFramebuffer;

    /**
     * Geometry for cropping a video whose size differs from the background, rebuilt in
     * updateVideoTexture each time a new frame is processed.
     */
    private final ParallaxQuad mVideoSubregionBgQuad;
    private final ParallaxQuad mVideoSubregionFgQuad;

    /**
     * Bit 1 raises the dim amount to at least 0.5 in render.
     */
    private int mFlags;

    /** User parameters **/
    private double mScreenDensity;
    /**
     * Replaced from the "rain_scale" preference in onSurfaceCreated and by RainScaleChangedEvent.
     */
    private double mRainUserScale = 0.5;
    /**
     * Last rain properties applied through setRainProperties; isLightningEnabled reads its
     * lightning chance. deserializeWeatherData replaces this starting value in onSurfaceCreated.
     */
    private RainProperties mRainProperties = RainProperties.fromWeatherData(mWeatherData, mScreenDensity, mRainUserScale);
    /**
     * Scroll flags are written on the GL thread and read in render; mScrollEnabled also selects
     * the bitmap source and the video texture size.
     */
    private volatile boolean mScrollEnabled = false;
    private volatile boolean mScrollRainEnabled = false;
    private volatile boolean mScrollRainInverted = false;
    private volatile double mDimAmount;

    /**
     * Wallpaper offsets in 0..1, where 0.5 is centered; written on the GL thread through
     * setOffsets.
     */
    private double mXOffset = 0.5;
    private double mYOffset = 0.5;
    /**
     * Reused rectangle, in surface pixels, where the background is drawn; it can extend past the
     * screen edges.
     */
    private final Rect mScrollRect = new Rect();

    /* Video stuff */
    private final Object mVideoLock = new Object();
    /**
     * Non-null exactly while the background is a video; isPlayingVideo tests this.
     */
    private MediaPlayer mVideoPlayer;
    private Texture mVideoTexture;
    private SurfaceTexture mVideoSurface;
    /**
     * Set by the frame-available listener and cleared by render, both while holding mVideoLock, so
     * a new frame is pulled once.
     */
    private volatile boolean mVideoTextureDirty;
    /**
     * Write into mBackgroundTexture and mForegroundTexture respectively while a video plays.
     */
    private Framebuffer mVideoProcessingBgFramebuffer, mVideoProcessingFgFramebuffer;

    // Interface to communicate with GLSurfaceView
    public interface Callbacks {
        /**
         * Runnables passed here run on the renderer thread, where GL calls are valid.
         */
        void queueEvent(Runnable r);

        void requestRender();
    }

    /**
     * Builds the simulators, geometry and renderers once, sharing one ShaderManager and one
     * TextureManager among them; their onSurfaceCreated methods are called later from this class's
     * onSurfaceCreated.
     */
    public MainRenderer(Context context, Callbacks callbacks, int flags) {
        mContext = context;
        mCallbacks = callbacks;
        mFlags = flags;

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Ratio of horizontal to vertical dpi, not a density; for example 420 / 420 gives 1.0. It
        // is passed to the rain and snow property factories.
        mScreenDensity = (double) metrics.xdpi / (double) metrics.ydpi;
        mScreenArea = metrics.widthPixels * metrics.heightPixels;

        // Create common objects and settings
        final ShaderManager shaderManager = new ShaderManager();
        final TextureManager textureManager = new TextureManager();

        // Create simulation objects
        mRainSimulator = new RainSimulator();
        mSnowSimulator = new SnowSimulator();

        // Create geometry
        mFullScreenQuad = new FullScreenQuad();
        mParallaxQuad = new ParallaxQuad();

        // Create renderers
        mBlurRenderer = new BlurRenderer(context, mFullScreenQuad, shaderManager);
        mLightningOverlay = new LightningOverlay(context.getAssets(), shaderManager, mFullScreenQuad);
        mStaticRaindropRenderer = new StaticRaindropRenderer(context.getAssets(), textureManager, shaderManager);
        mDynamicRaindropRenderer = new DynamicRaindropRenderer(context.getAssets(), textureManager, shaderManager);
        mBlitter = new Blitter(shaderManager, context.getAssets(), mFullScreenQuad, mParallaxQuad);
        mBlender = new Blender(context.getAssets(), mFullScreenQuad, mParallaxQuad);
        mSnowRenderer = new SnowRenderer(context.getAssets(), textureManager);
        mDimmer = new Dimmer(context.getAssets(), shaderManager, mFullScreenQuad);

        // Special quads for subregion rendering
        mVideoSubregionBgQuad = new ParallaxQuad();
        mVideoSubregionFgQuad = new ParallaxQuad();

        // Read dim amount
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Default 0 means no dimming; render skips dimming below 0.001.
        mDimAmount = prefs.getFloat("dim_amount", 0.0f);
    }

    /**
     * Returns its input unchanged unless lightning is on and a target exists; render uses that
     * identity (background == mBackgroundTexture) to decide whether the foreground must be
     * re-derived.
     */
    private Texture applyEffects(Texture background, Texture lightningTarget) {
        if (isLightningEnabled() && lightningTarget != null)
            return mLightningOverlay.render(background, lightningTarget);
        else
            return background;
    }

    /**
     * Scales the video to cover the surface and centers it, never shrinking it. For 640x360 on
     * 1280x1440: scale = max(1, max(2, 4)) = 4, giving 2560x1440, left = (1280 - 2560) / 2 = -640,
     * top = 0.
     */
    private Rect calculateVideoSubregion(int videoWidth, int videoHeight, int surfaceWidth, int surfaceHeight) {
        // Determine the scale needed to match to either dimension
        double scale = Math.max(1, Math.max((double)surfaceWidth / videoWidth, (double)surfaceHeight / videoHeight));

        // Scale video width/height
        int newWidth = (int) (videoWidth * scale);
        int newHeight = (int) (videoHeight * scale);

        // Center it on the screen
        int left = (surfaceWidth - newWidth) / 2;
        int top = (surfaceHeight - newHeight) / 2;

        return new Rect(left, top, left + newWidth, top + newHeight);
    }

    /**
     * Keeps the aspect ratio at a fixed 128-pixel height; a 1080x1920 bitmap gives (0.5625 * 128)
     * = 72, so 72x128.
     */
    private Bitmap createForegroundBitmap(Bitmap bgBitmap) {
        // Calculate new width based on current aspect ratio
        double aspectRatio = (double) bgBitmap.getWidth() / bgBitmap.getHeight();
        int newWidth = (int) (aspectRatio * 128);
        return Bitmap.createScaledBitmap(bgBitmap, newWidth, 128, true);
    }

    // These render targets are used to render the background and foreground texture, respectively,
    // if lightning is animated.
    private void createLightningRenderTargets() {
        // With no background there is no size yet; onBackgroundTextureResized calls this again
        // once a background is loaded.
        if (mBackgroundTexture == null)
            return;

        int width = mBackgroundTexture.getWidth();
        int height = mBackgroundTexture.getHeight();
        double aspectRatio = (double) width / height;

        // Create render targets for background and foreground
        if (mLightningRenderTargetBg == null ||
                mLightningRenderTargetBg.getWidth() != width ||
                mLightningRenderTargetBg.getHeight() != height) {
            if (mLightningRenderTargetBg != null) {
                mLightningRenderTargetBg.recycle();
            }

            // The background target matches the background texture exactly and is only recreated
            // when that size changes.
            mLightningRenderTargetBg = Texture.createRgb(width, height);
        }

        // The foreground target uses the same 128-pixel height as createForegroundBitmap; a
        // 2160x1920 background gives (1.125 * 128) = 144, so 144x128.
        int horizontalRes = (int) (aspectRatio * 128);
        if (mLightningRenderTargetFg == null ||
                mLightningRenderTargetFg.getWidth() != horizontalRes ||
                mLightningRenderTargetFg.getHeight() != 128) {
            if (mLightningRenderTargetFg != null) {
                mLightningRenderTargetFg.recycle();
            }

            mLightningRenderTargetFg = Texture.createRgb(horizontalRes, 128);
        }
    }

    /**
     * Loads the saved weather JSON, falls back to the clear preset when none is stored, stamps the
     * load time and pushes the derived properties to the simulators and renderers.
     */
    private void deserializeWeatherData() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        String json = prefs.getString("weather_data", "");

        // Deserialize weather data. It may be empty.
        if (json.isEmpty()) {
            mWeatherData = Presets.getClearPreset();
        } else {
            mWeatherData = new Gson().fromJson(json, WeatherData.class);
        }

        // Update last set date
        mWeatherDataLastSet = new Date().getTime();

        // Propagate to systems
        setSnowProperties(SnowProperties.fromWeatherData(mWeatherData, mScreenDensity));
        // Snow is set first because setRainProperties calls isSnowing, which reads the snow
        // simulator's properties.
        setRainProperties(RainProperties.fromWeatherData(mWeatherData, mScreenDensity, mRainUserScale));
    }

    /**
     * Any previous surface and texture are released first so repeated calls do not keep old GL
     * textures alive.
     */
    private void initializeVideoSurface() {
        if (mVideoSurface != null) {
            mVideoSurface.release();
            mVideoSurface = null;
        }

        if (mVideoTexture != null) {
            mVideoTexture.recycle();
            mVideoTexture = null;
        }

        // Create video texture
        // Bind to GL_TEXTURE_EXTERNAL_OES
        int[] textureId = new int[1];
        GLES20.glGenTextures(1, textureId, 0);
        // A SurfaceTexture fills an external OES texture, so it is bound to that target rather
        // than GL_TEXTURE_2D.
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId[0]);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);

        // Create internal texture for convenience
        mVideoTexture = new Texture(textureId[0], 0, 0);

        // Create surface
        mVideoSurface = new SurfaceTexture(mVideoTexture.getName());

        // Set listener
        mVideoSurface.setOnFrameAvailableListener(s -> {
            // The listener may run off the GL thread, so it only raises the flag; updateTexImage
            // happens later in render on the GL thread.
            synchronized (mVideoLock) {
                mVideoTextureDirty = true;
            }
        });
    }

    private boolean isLightningEnabled() {
        // Lightning is off while snowing, even if the rain properties carry a lightning chance.
        return !isSnowing() && mRainProperties.mLightningChance > 0.0;
    }

    private boolean isPlayingVideo() {
        return mVideoPlayer != null;
    }

    private boolean isSnowing() {
        return mSnowSimulator.getSnowProperties().mSnowIntensity > 0.0;
    }

    /**
     * Tears down any playing video, then loads either a video player or a bitmap depending on the
     * stored background metadata.
     */
    private void loadBackground() {
        if (mVideoPlayer != null) {
            mVideoPlayer.reset();
            mVideoPlayer.release();
            mVideoPlayer = null;
            // The video's surface and texture go with it; a new video makes its own.
            if (mVideoSurface != null) mVideoSurface.release();
            if (mVideoTexture != null) mVideoTexture.recycle();
            mVideoSurface = null;
            mVideoTexture = null;
        }

        BackgroundStorage storage = new BackgroundStorage(mContext);
        if (storage.getBackgroundMetadata().isVideo()) {
            // Create video player
            mVideoPlayer = storage.createBackgroundVideoMediaPlayer();

            // If no player could be created, no video state is set up and the existing textures
            // stay in place.
            if (mVideoPlayer != null) {
                onVideoPlayerCreated();
            }
        } else {
            Bitmap bitmap;
            // Fog counts as on from a density of 0.05, the same threshold onBackgroundChanged
            // uses.
            boolean fog = mWeatherData.mFogDensity >= 0.05;
            if (mScrollEnabled) {
                // With scrolling on, the bitmap comes from the scrollable source, which can be
                // larger than the surface; otherwise it is adjusted to the surface size.
                bitmap = storage.getScrollableBitmap(mSurfaceWidth, mSurfaceHeight, new Rect(), true);
            } else {
                bitmap = storage.getAdjustedBitmap(mSurfaceWidth, mSurfaceHeight, true);
            }

            if (bitmap != null) {
                loadBitmapBackground(bitmap, fog);
            }
        }
    }

    /**
     * On success the bitmap goes on to the blur step, which consumes it; on failure it is recycled
     * here.
     */
    private void loadBitmapBackground(Bitmap bitmap, boolean fog) {
        if (setBackgroundFromBitmap(bitmap)) {
            reapplyBlur(bitmap, fog);
        } else {
            // Invalid bitmap. Recycle it.
            bitmap.recycle();
            System.gc();
        }
    }

    /**
     * Runs on the GL thread, queued by BackgroundChangedEvent or called from setScrollEnabled;
     * scrolling must be re-laid out because the new texture may have a different size.
     */
    private void onBackgroundChanged() {
        loadBackground();

        if (mWeatherData.mFogDensity >= 0.05) {
            // Builds a second blur from a freshly loaded bitmap with fog forced on.
            reapplyBlur(true);
        }

        updateScrollRect();
        mCallbacks.requestRender();
    }

    /**
     * Called after the background and foreground textures are replaced; it must follow the
     * assignment of mForegroundTexture, whose size it reads.
     */
    private void onBackgroundTextureResized() {
        // Lightning targets are made for the first background, or resized to a new one;
        // createLightningRenderTargets leaves targets of the right size as they are.
        if (mLightningRenderTargetBg != null || isLightningEnabled()) {
            createLightningRenderTargets();
        }

        int width = mForegroundTexture.getWidth();
        int height = mForegroundTexture.getHeight();

        // Create a render target for the foreground
        if (mForegroundRenderTarget == null ||
                mForegroundRenderTarget.getWidth() != width ||
                mForegroundRenderTarget.getHeight() != height) {
            if (mForegroundRenderTarget != null)
                mForegroundRenderTarget.recycle();

            mForegroundRenderTarget = Texture.createRgb(width, height);
            // mForegroundFramebuffer exists from onSurfaceCreated; the target is reattached only
            // when it is recreated, because the attachment stays otherwise.
            mForegroundFramebuffer.bind();
            mForegroundFramebuffer.attachColorRenderTarget(mForegroundRenderTarget, 0);
        }
    }

    /**
     * Connects the player to a new external texture, replaces the still textures with render
     * targets sized for video and starts playback.
     */
    private void onVideoPlayerCreated() {
        initializeVideoSurface();

        // Bind to surface
        Surface surface = new Surface(mVideoSurface);
        mVideoPlayer.setSurface(surface);
        // The player has been given the surface, so this Surface wrapper is released here.
        surface.release();

        if (mBackgroundTexture != null) {
            mBackgroundTexture.recycle();
            mBackgroundTexture = null;
        }

        if (mForegroundTexture != null) {
            mForegroundTexture.recycle();
            mForegroundTexture = null;
        }

        // Requests collection after dropping the old textures, as the other texture-replacing
        // paths do.
        System.gc();

        int width, height;
        // Scrolling keeps the video's own size so it can be panned; otherwise the surface size is
        // used. The foreground is half of each, for example 1080x1920 gives 540x960.
        if (mScrollEnabled) {
            width = mVideoPlayer.getVideoWidth();
        } else {
            width = mSurfaceWidth;
        }

        if (mScrollEnabled) {
            height = mVideoPlayer.getVideoHeight();
        } else {
            height = mSurfaceHeight;
        }


        mBackgroundTexture = Texture.createRgb(width, height);
        mForegroundTexture = Texture.createRgb(width / 2, height / 2);

        // Each framebuffer stays attached to its texture, so updateVideoTexture only binds and
        // draws into it; assertCompleteness checks the attachment immediately.
        mVideoProcessingBgFramebuffer.bind();
        mVideoProcessingBgFramebuffer.attachColorRenderTarget(mBackgroundTexture, 0);
        mVideoProcessingBgFramebuffer.assertCompleteness();

        mVideoProcessingFgFramebuffer.bind();
        mVideoProcessingFgFramebuffer.attachColorRenderTarget(mForegroundTexture, 0);
        mVideoProcessingFgFramebuffer.assertCompleteness();
        mVideoPlayer.start();

        onBackgroundTextureResized();

        // Marks the texture dirty so the next render pulls from the surface at once instead of
        // waiting for the listener.
        synchronized (mVideoLock) {
            mVideoTextureDirty = true;
        }
    }

    /**
     * Starts a blur animation when fog is requested or the blur renderer reports it can animate at
     * the current density; otherwise the bitmap is recycled.
     */
    private void reapplyBlur(Bitmap bitmap, boolean fog) {
        if (fog || mBlurRenderer.canStartAnimating(mWeatherData.mFogDensity)) {
            // Blur bitmap is 1/2 size of background
            int scaleWidth = (mScrollEnabled ? bitmap.getWidth() : mSurfaceWidth) / 2,
                    scaleHeight = (mScrollEnabled ? bitmap.getHeight() : mSurfaceHeight) / 2;
            Bitmap blurBitmap = BackgroundAdjuster.adjustBitmap(bitmap, scaleWidth, scaleHeight, true, false);

            // If adjustBitmap() returned the same bitmap, clone it manually.
            if (blurBitmap == bitmap)
                blurBitmap = bitmap.copy(bitmap.getConfig(), true);

            // Request a GC to increase available RAM
            System.gc();

            mBlurRenderer.startAnimation(blurBitmap, mWeatherData.mFogDensity, fog, 1048576);
        } else {
            // Don't do that blur!
            bitmap.recycle();
            System.gc();
        }
    }

    /**
     * Reloads the background bitmap from storage, using the same source rules as loadBackground,
     * then starts a blur from it; nothing happens if no bitmap can be loaded.
     */
    private void reapplyBlur(boolean fog) {
        BackgroundStorage storage = new BackgroundStorage(mContext);
        Bitmap bitmap;
        if (mScrollEnabled)
            bitmap = storage.getScrollableBitmap(mSurfaceWidth, mSurfaceHeight, new Rect(), true);
        else
            bitmap = storage.getAdjustedBitmap(mSurfaceWidth, mSurfaceHeight, true);

        if (bitmap != null)
            reapplyBlur(bitmap, fog);
    }

    /**
     * Composes one frame: refresh the video or blur, update lightning, place parallax, choose
     * background and foreground, render raindrops, draw to the screen, then dim.
     */
    private void render(double tpf) {
        if (isPlayingVideo()) {
            synchronized (mVideoLock) {
                if (mVideoTextureDirty) {
                    // updateVideoTexture must run on the GL thread while the flag is cleared under
                    // the same lock, so a frame arriving meanwhile still marks the texture dirty
                    // again.
                    updateVideoTexture();
                    mVideoTextureDirty = false;
                }
            }
        } else {
            // Blur animation is only advanced for still backgrounds; a video background is used
            // without blur.
            mBlurRenderer.updateAnimation(tpf);
        }

        mLightningOverlay.update(tpf);

        if (mScrollEnabled) {
            // The parallax quad is rebuilt every frame from mScrollRect, which updateScrollRect
            // keeps current.
            mParallaxQuad.updateVertices(mScrollRect, mSurfaceWidth, mSurfaceHeight);

            if (mScrollRainEnabled) {
                // Scroll factor for the rain
                final double scrollFactor = 0.15;

                // Calculate drift amount
                double xDrift = mXOffset;
                // Inversion mirrors both axes around the center, for example an offset of 0.2
                // becomes 0.8.
                if (mScrollRainInverted) {
                    xDrift = 1 - xDrift;
                }

                double yDrift = mYOffset;
                if (mScrollRainInverted) {
                    yDrift = 1 - yDrift;
                }

                // lerp
                xDrift = MathUtils.lerp(0.25, 0.75, xDrift - 0.5);
                // Subtracting 0.5 centers each offset so a centered wallpaper is the neutral input
                // to lerp; the result is scaled by 0.15 and negated before it reaches the blender.
                yDrift = MathUtils.lerp(0.25, 0.75, yDrift - 0.5);

                // Scale drift
                mBlender.setRainScrollOffset(-xDrift * scrollFactor, -yDrift * scrollFactor);
            }
        }

        // Render background
        boolean dynamicRaindropsPresent = mRainSimulator.hasDynamicRaindrops();
        // getCurrentFrame returns either the background texture itself or a blurred frame, which
        // decides below whether the foreground must be rebuilt.
        Texture background = isPlayingVideo()
                ? mBackgroundTexture
                : mBlurRenderer.getCurrentFrame(mBackgroundTexture);
        background = applyEffects(background, mLightningRenderTargetBg);

        // Ensure background is not null
        if (background == null) {
            // Without a background, for example before the first load, nothing is drawn this
            // frame.
            return;
        }

        // If we need to blend with a foreground, render the foreground
        Texture foreground = null;
        // A foreground is only needed when dynamic raindrops are blended.
        if (dynamicRaindropsPresent) {
            // If the background is unmodified, the prepared foreground texture can be used directly
            if (background == mBackgroundTexture) {
                foreground = mForegroundTexture;
            } else {
                // A blurred or lightning-lit background is downsampled into the foreground target,
                // whose size matches mForegroundTexture.
                mForegroundFramebuffer.bind();

                // Render foreground at the render target's resolution
                Rect rect = new Rect(0, 0, mForegroundRenderTarget.getWidth(), mForegroundRenderTarget.getHeight());
                mBlitter.blitToCurrentFramebuffer(background, rect, true);
                foreground = mForegroundRenderTarget;
            }
        }

        final Rect viewport = new Rect(0, 0, mSurfaceWidth, mSurfaceHeight);

        // renderRain binds its own framebuffers, so it runs before the default framebuffer is
        // bound.
        Texture raindrops = dynamicRaindropsPresent ? renderRain() : null;

        Framebuffer.getDefault().bind();
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        // While snowing, the background is drawn plainly and the snowflakes are drawn over it;
        // raindrops are not blended.
        if (isSnowing()) {
            if (mScrollEnabled) {
                mBlitter.renderParallax(background, viewport);
            } else {
                mBlitter.blitToCurrentFramebuffer(background, viewport, false);
            }

            mSnowRenderer.renderSnowflakes(mSnowSimulator.getSnowflakes());
        } else {
            if (dynamicRaindropsPresent) {
                mBlender.blend(raindrops, background, foreground);
            } else {
                if (mScrollEnabled) {
                    mBlitter.renderParallax(background, viewport);
                } else {
                    mBlitter.blitToCurrentFramebuffer(background, viewport, false);
                }
            }
        }

        double dim = mDimAmount;

        // If flag 1 is set, boost dim amount to at least 50%
        if ((mFlags & 1) != 0) {
            // With flag 1 set, a dim of 0.2 becomes 0.5, while 0.8 stays 0.8.
            dim = Math.max(dim, 0.5);
        }

        // Dim to 70%
        final double dimScalar = 0.7;

        // Render dim if necessary
        if (dim >= 0.001) {
            // The dim amount is scaled by 0.7, so 0.5 dims by 0.35 and 1.0 by 0.7.
            mDimmer.dim(dim * dimScalar);
        }
    }

    /**
     * Static drops are rendered and wiped first, then the dynamic target is cleared, the static
     * result copied in, and dynamic drops drawn over it; the returned target is what the blender
     * uses.
     */
    private Texture renderRain() {
        // Update and render static rain and wipe areas to be washed away
        mStaticRaindropRenderer.renderAndWipe(mRainSimulator);

        // Clear dynamic raindrops render target
        mDynamicRaindropRenderer.getFramebuffer().bind();
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        // Blit static raindrops
        mBlitter.blitToCurrentFramebuffer(mStaticRaindropRenderer.getRenderTarget(), true);

        // Render dynamic raindrops
        mDynamicRaindropRenderer.renderToCurrentFramebuffer(mRainSimulator);

        return mDynamicRaindropRenderer.getRenderTarget();
    }

    /**
     * Replaces both textures from one bitmap and resizes the dependent targets; the caller keeps
     * ownership of the bitmap it passed.
     */
    private boolean setBackgroundFromBitmap(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled()) {
            Log.e("MainRenderer", "setBackgroundFromBitmap: Invalid bitmap!");
            return false;
        }

        // Recycle previous textures if necessary
        if (mForegroundTexture != null && mForegroundTexture != mBackgroundTexture) {
            // Recycling is skipped when both fields point to one texture, so it is not recycled
            // twice.
            mForegroundTexture.recycle();
        }

        if (mBackgroundTexture != null) {
            mBackgroundTexture.recycle();
        }

        // Upload bitmap
        mBackgroundTexture = uploadBitmapToGpu(bitmap);

        // Create min-sized bitmap for foreground
        Bitmap foregroundBitmap = createForegroundBitmap(bitmap);
        // The foreground is a 128-pixel-high copy, for example 72x128 for a 1080x1920 bitmap.
        mForegroundTexture = uploadBitmapToGpu(foregroundBitmap);

        // Recycle bitmap if necessary
        if (foregroundBitmap != bitmap) {
            // createScaledBitmap returns the source when the size is unchanged; only a distinct
            // scaled copy is recycled here.
            foregroundBitmap.recycle();
        }

        // Request GC
        System.gc();
        // Runs last because it reads the new foreground texture's size.
        onBackgroundTextureResized();
        return true;
    }

    /**
     * Applies one set of rain properties to the simulator and every renderer that uses it, and
     * creates or frees the lightning targets to match.
     */
    private void setRainProperties(RainProperties properties) {
        // Show few drops if snowing
        if (isSnowing()) {
            // While snowing, the clear preset replaces the given properties.
            properties = RainProperties.fromWeatherData(Presets.getClearPreset(), mScreenDensity, mRainUserScale);
        }

        mRainProperties = properties;
        mRainSimulator.setProperties(properties);
        mStaticRaindropRenderer.setRainProperties(properties);
        mDynamicRaindropRenderer.setRainProperties(properties);
        mLightningOverlay.setRainProperties(properties);
        mBlender.setTint(properties.mRaindropTint);

        // Create lightning render targets
        if (properties.mLightningChance > 0.0) {
            createLightningRenderTargets();
        } else if (mLightningRenderTargetBg != null) {
            // Both lightning targets are created together and nulled together, so checking the
            // background target covers the foreground one.
            mLightningRenderTargetBg.recycle();
            mLightningRenderTargetBg = null;

            mLightningRenderTargetFg.recycle();
            mLightningRenderTargetFg = null;
        }
    }

    /**
     * A change reloads the background, because scrolling changes both the bitmap source and the
     * texture size.
     */
    private void setScrollEnabled(boolean enabled) {
        boolean changed = enabled != mScrollEnabled;
        mScrollEnabled = enabled;

        if (changed) {
            onBackgroundChanged();
        }

        mBlender.setScrollable(enabled);
    }

    private void setSnowProperties(SnowProperties properties) {
        // Set snow simulator properties
        mSnowSimulator.setSnowProperties(properties);
    }

    /**
     * The rain simulator advances by one tick per frame, while snow advances by the elapsed
     * seconds.
     */
    private void update(double tpf) {
        mRainSimulator.tick();
        mSnowSimulator.simulate(tpf);
    }

    /**
     * Places the background so it covers the surface, then pans by the offsets within whatever the
     * texture overflows. A 2160x1920 texture on 1080x1920 gives scale 1 and left = (1080 - 2160) /
     * 2 = -540.
     */
    private void updateScrollRect() {
        int w = mBackgroundTexture != null ? mBackgroundTexture.getWidth() : mSurfaceWidth;
        int h = mBackgroundTexture != null ? mBackgroundTexture.getHeight() : mSurfaceHeight;
        double scaleX = (double) mSurfaceWidth / w;
        double scaleY = (double) mSurfaceHeight / h;

        // Determine the scale needed to match to either dimension
        double scale = Math.max(1, Math.max(scaleX, scaleY));

        // Scale up
        int scaledW = (int) (w * scale);
        int scaledH = (int) (h * scale);

        // Center it on the screen
        int left = (mSurfaceWidth - scaledW) / 2;
        int top = (mSurfaceHeight - scaledH) / 2;

        // Calculate a difference between the size of the screen and the unscaled texture
        int textureOverflowX = mSurfaceWidth - w;
        // Overflow uses the unscaled texture, so a texture smaller than the surface is scaled up
        // and never panned.
        int textureOverflowY = mSurfaceHeight - h;

        // Translate by offset times the overflow difference.
        if (textureOverflowX < 0)
            left += (int) ((mXOffset - 0.5) * textureOverflowX + 0.5);
        // With overflow -1080: offset 0 adds (int)540.5 = 540, giving left 0; offset 0.5 adds 0,
        // leaving -540; offset 1 adds (int)-539.5 = -539, giving left -1079.
        if (textureOverflowY < 0)
            top += (int) ((mYOffset - 0.5) * textureOverflowY + 0.5);

        // Width and height keep the scaled size, so only the position moves with the offsets.
        mScrollRect.left = left;
        mScrollRect.top = top;
        mScrollRect.right = left + scaledW;
        mScrollRect.bottom = top + scaledH;
    }

    /**
     * Both quads crop the video to cover their target, one sized against the background texture
     * and one against the foreground texture.
     */
    private void updateVideoSubregionQuads() {
        // Update vertices for background and foreground quads
        Rect bgQuadRect = calculateVideoSubregion(
                mVideoPlayer.getVideoWidth(),
                mVideoPlayer.getVideoHeight(),
                mBackgroundTexture.getWidth(),
                mBackgroundTexture.getHeight());

        mVideoSubregionBgQuad.updateVertices(bgQuadRect, mSurfaceWidth, mSurfaceHeight);

        Rect fgQuadRect = calculateVideoSubregion(
                mVideoPlayer.getVideoWidth(),
                mVideoPlayer.getVideoHeight(),
                mForegroundTexture.getWidth(),
                mForegroundTexture.getHeight());

        mVideoSubregionFgQuad.updateVertices(fgQuadRect, mForegroundTexture.getWidth(), mForegroundTexture.getHeight());
    }

    private void updateVideoTexture() {
        // Update video texture
        mVideoSurface.updateTexImage();

        // Prepare transforms
        float[] transform = new float[16];
        // SurfaceTexture provides the texture-coordinate transform for the frame, which the
        // blitter applies.
        mVideoSurface.getTransformMatrix(transform);

        // If the dimensions of the video don't match the dimensions of the background,
        // this needs to be adjusted.
        boolean scaleAdjust = mVideoPlayer.getVideoWidth() != mBackgroundTexture.getWidth() ||
                mVideoPlayer.getVideoHeight() != mBackgroundTexture.getHeight();

        // Extract background
        if (scaleAdjust) {
            // Sizes differ whenever the video's own size is not the texture size, for example
            // without scrolling, when the texture matches the surface.
            updateVideoSubregionQuads();
            mBlitter.blitOESVideoTextureSubregion(mVideoTexture, mVideoProcessingBgFramebuffer, new Rect(0, 0, mBackgroundTexture.getWidth(), mBackgroundTexture.getHeight()), transform, mVideoSubregionBgQuad);
        } else {
            mBlitter.blitOESVideoTexture(mVideoTexture, mVideoProcessingBgFramebuffer, new Rect(0, 0, mBackgroundTexture.getWidth(), mBackgroundTexture.getHeight()), transform);
        }

        // Extract foreground
        if (scaleAdjust) {
            mBlitter.blitOESVideoTextureSubregion(mVideoTexture, mVideoProcessingFgFramebuffer, new Rect(0, 0, mForegroundTexture.getWidth(), mForegroundTexture.getHeight()), transform, mVideoSubregionFgQuad);
        } else {
            mBlitter.blitOESVideoTexture(mVideoTexture, mVideoProcessingFgFramebuffer, new Rect(0, 0, mForegroundTexture.getWidth(), mForegroundTexture.getHeight()), transform);
        }
    }

    /**
     * The low-RAM flag is passed so the texture upload can use less memory on such devices.
     */
    private Texture uploadBitmapToGpu(Bitmap bitmap) {
        return Texture.createFromBitmap(bitmap, SystemUtils.isLowRamDevice(mContext));
    }

    /**
     * Measures the time since the previous frame, caps the rate, advances the simulators, draws,
     * and requests another frame while anything is animating.
     */
    @Override
    public void onDrawFrame(GL10 gpu) {
        // Calculate time past
        long nowMS = SystemClock.uptimeMillis();
        // For a previous start at 1000 ms and now 1010 ms, diff is 10 and tpf 0.010; it sleeps 12
        // ms, and the next frame is measured from 1010, so this sleep counts in its diff.
        long diffMS = nowMS - mLastFrameStartTimeMS;
        double tpf = diffMS / 1000.0;

        // Limit frame rate, at least 22 ms per frame
        if (diffMS < 22L) {
            // The sleep holds frames to at least 22 ms apart, about 45 per second.
            try {
                Thread.sleep(22L - diffMS);
            } catch (InterruptedException e) {
                // Do absolutely nothing.
            }
        }

        // Update timings
        mLastFrameStartTimeMS = nowMS;

        // Update
        update(tpf);

        // Render
        render(tpf);

        // Drains pending GL errors after each frame.
        GLES2Utils.pumpErrors();

        // Should we keep rendering continuously?
        boolean is60FpsNeeded = mWeatherData.mRainIntensity > 0
                || mWeatherData.mStorminess > 0
                || mWeatherData.mSnowIntensity > 0
                || mRainSimulator.hasDynamicRaindrops()
                || mBlurRenderer.isAnimating()
                || isPlayingVideo();

        // When nothing is animating, no further frame is requested here; event handlers and
        // setOffsets request one when something changes.
        if (is60FpsNeeded) {
            mCallbacks.requestRender();
        }
    }

    @Subscribe
    public void onEvent(BackgroundChangedEvent e) {
        // The reload uses GL, so it is queued onto the renderer thread.
        mCallbacks.queueEvent(this::onBackgroundChanged);
    }

    @Subscribe
    public void onEvent(DimAmountChangedEvent e) {
        // The amount is stored on the GL thread and takes effect in the next render.
        mCallbacks.queueEvent(() -> {
            mDimAmount = e.getNewAmount();
            mCallbacks.requestRender();
        });
    }

    @Subscribe
    public void onEvent(RainScaleChangedEvent e) {
        // Recomputes rain properties from the current weather with the new scale, through the same
        // path as a weather change.
        mCallbacks.queueEvent(() -> {
            mRainUserScale = e.mNewScale;
            setRainProperties(RainProperties.fromWeatherData(mWeatherData, mScreenDensity, mRainUserScale));
            mCallbacks.requestRender();
        });
    }

    @Subscribe
    public void onEvent(ScrollSettingsChangedEvent e) {
        // Rereads every scroll preference on the GL thread and applies only those that changed;
        // the blender is informed before the scroll-rain flag is stored.
        mCallbacks.queueEvent(() -> {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
            boolean scrollEnabled = prefs.getBoolean("parallax", true);

            if (scrollEnabled != mScrollEnabled) {
                setScrollEnabled(scrollEnabled);
            }

            boolean scrollRainEnabled = prefs.getBoolean("scroll_rain", true);

            if (scrollRainEnabled != mScrollRainEnabled) {
                mBlender.setScrollRain(scrollRainEnabled);
                mScrollRainEnabled = scrollRainEnabled;
            }

            mScrollRainInverted = prefs.getBoolean("scroll_rain_inverted", true);
            mCallbacks.requestRender();
        });
    }

    /**
     * Being sticky, the most recent weather event is delivered again when onResume registers this
     * renderer.
     */
    @Subscribe(sticky = true)
    public void onEvent(WeatherDataChangedEvent e) {
        // Events not newer than the last applied data are ignored, which also covers data loaded
        // by deserializeWeatherData.
        if (e.getCreationTime() <= mWeatherDataLastSet)
            return;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        // Synchronizer events apply only when "weather_synchronize" is on.
        if (e.isFromSynchronizer() && !prefs.getBoolean("weather_synchronize", false))
            return;

        // Compared before mWeatherData is replaced, so a fog change triggers a new blur.
        boolean fogAmountChanged = mWeatherData.mFogDensity != e.getWeatherData().mFogDensity;

        // Weather data and derived properties are set on the posting thread; only applying them to
        // the renderers is queued onto the GL thread.
        mWeatherData = e.getWeatherData();
        mWeatherDataLastSet = e.getCreationTime();
        RainProperties rainProperties = RainProperties.fromWeatherData(mWeatherData, mScreenDensity, mRainUserScale);
        SnowProperties snowProperties = SnowProperties.fromWeatherData(mWeatherData, mScreenDensity);
        boolean reapplyBlur = fogAmountChanged;

        mCallbacks.queueEvent(() -> {
            setSnowProperties(snowProperties);
            setRainProperties(rainProperties);

            if (reapplyBlur)
                reapplyBlur(false);

            mCallbacks.requestRender();
        });
    }

    /**
     * Unregistering stops event delivery while paused; onResume registers again.
     */
    public void onPause() {
        EventBus.getDefault().unregister(this);
    }

    public void onResume() {
        // The check keeps repeated resumes from registering twice.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }

    /**
     * Stores the new size, rebuilds size-dependent lightning targets, informs every renderer and
     * simulator of the size, and reloads the background at that size.
     */
    @Override
    public void onSurfaceChanged(GL10 gpu, int width, int height) {
        mSurfaceWidth = width;
        mSurfaceHeight = height;
        // Run again after loadBackground, because the reload can change the texture size the
        // rectangle depends on.
        updateScrollRect();

        // Lightning targets are freed and, if lightning is on, rebuilt from the current
        // background; loadBackground later resizes them to the new background.
        if (mLightningRenderTargetBg != null) {
            mLightningRenderTargetBg.recycle();
            mLightningRenderTargetBg = null;
        }

        if (mLightningRenderTargetFg != null) {
            mLightningRenderTargetFg.recycle();
            mLightningRenderTargetFg = null;
        }

        if (isLightningEnabled())
            createLightningRenderTargets();

        mStaticRaindropRenderer.onSurfaceChanged(width, height);
        mDynamicRaindropRenderer.onSurfaceChanged(width, height);
        mBlender.onSurfaceChanged(width, height);
        mSnowRenderer.onSurfaceChanged(width, height);
        mRainSimulator.setArea(width, height);
        mSnowSimulator.setAreaSize(width, height);

        loadBackground();
        updateScrollRect();

        // Resets frame timing so the next frame does not count the time spent reloading.
        mLastFrameStartTimeMS = SystemClock.uptimeMillis();
    }

    /**
     * Runs when a GL context is created; every GL resource is recreated here before
     * deserializeWeatherData pushes properties into the renderers.
     */
    @Override
    public void onSurfaceCreated(GL10 gpu, EGLConfig config) {
        if (SystemUtils.isLowRamDevice(mContext)) {
            Log.d("MainRenderer", "Low RAM device detected, backgrounds will be compressed.");
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);

        // Read properties
        mScrollEnabled = prefs.getBoolean("parallax", true);
        mScrollRainEnabled = prefs.getBoolean("scroll_rain", true);
        mScrollRainInverted = prefs.getBoolean("scroll_rain_inverted", true);
        // Preferences are read before the renderers are set up, so setScrollable and setScrollRain
        // below see the saved values.
        mRainUserScale = prefs.getFloat("rain_scale", 0.5f);

        // Create geometry
        mFullScreenQuad.onSurfaceCreated();
        mParallaxQuad.onSurfaceCreated();

        // Create renderers
        mBlurRenderer.onSurfaceCreated();
        mLightningOverlay.onSurfaceCreated();
        mStaticRaindropRenderer.onSurfaceCreated();
        mDynamicRaindropRenderer.onSurfaceCreated();
        mBlitter.onSurfaceCreated();
        mBlender.onSurfaceCreated();
        mDimmer.onSurfaceCreated();
        // For a 1080x1920 display this is 2,073,600 / 921,600 = 2.25.
        double rainDxScale = mScreenArea / (1280 * 720);
        mSnowRenderer.onSurfaceCreated(rainDxScale);

        // Set initial scroll state
        mBlender.setScrollable(mScrollEnabled);
        mBlender.setScrollRain(mScrollRainEnabled);

        // Retrieve weather data
        deserializeWeatherData();

        // Create background textures
        mBackgroundTexture = null;
        // References are dropped without recycling, since objects from a previous context are not
        // valid in the new one; onSurfaceChanged loads the background again.
        mForegroundTexture = null;
        mLightningRenderTargetBg = null;
        mLightningRenderTargetFg = null;
        mForegroundFramebuffer = new Framebuffer();
        mVideoProcessingBgFramebuffer = new Framebuffer();
        mVideoProcessingFgFramebuffer = new Framebuffer();

        // Create special quads
        mVideoSubregionBgQuad.onSurfaceCreated();
        mVideoSubregionFgQuad.onSurfaceCreated();

        // Disable depth and stencil writes
        GLES20.glDepthMask(false);
        // Depth and stencil writes are turned off because every pass draws flat 2D layers.
        GLES20.glStencilMask(0);

        mLastFrameStartTimeMS = SystemClock.uptimeMillis();
    }

    /**
     * Replaces all flags at once; render reads bit 1 on the next frame.
     */
    public void setFlags(int flags) {
        mFlags = flags;
    }

    public void setOffsets(double x, double y) {
        // Called from outside the GL thread, so the scroll rectangle is recomputed on it.
        mCallbacks.queueEvent(() -> {
            // The offsets are written and the rectangle recomputed together on the GL thread, so
            // render never sees new offsets with a stale rectangle.
            mXOffset = x;
            mYOffset = y;
            updateScrollRect();
        });
        // Requested immediately; the queued update runs on the GL thread before drawing.
        mCallbacks.requestRender();
    }
}
