/*
 * Turns a source bitmap into a series of progressively blurred frames and plays them on the GL
 * thread. startAnimation cancels and waits for any running BlurTask, drops stale frames, then
 * starts a new task. That task's worker passes each bitmap to enqueueFrameLater, which parks it in
 * a bounded blocking queue. updateAnimation uploads parked bitmaps as textures, and once a whole
 * series has arrived it advances one frame every 0.1 seconds. getCurrentFrame returns the current
 * frame crossfaded toward the next through an offscreen framebuffer, or the caller's fallback when
 * no frame exists.
 */
package org.ralderel.rainpaper.graphics;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.util.Log;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CancellationException;

import org.ralderel.rainpaper.graphics.gles.Framebuffer;
import org.ralderel.rainpaper.graphics.gles.ShaderProgram;
import org.ralderel.rainpaper.graphics.gles.Texture;
import org.ralderel.rainpaper.utils.MathUtils;
import org.ralderel.rainpaper.utils.SystemUtils;

/**
 * BlurRenderer holds OpenGL states related to blur rendering, which involves loading the provided
 * blur Bitmap as a Texture, issuing blur tasks, and cross-fading between frames during blur
 * animation.
 */

public class BlurRenderer
{
    private final Context mContext;
    private final FullScreenQuad mFullScreenQuad;
    private final ShaderManager mShaderManager;
    /**
     * The series is 1 frame on low-RAM devices and 5 otherwise. This many frames must arrive
     * before the animation starts.
     */
    private final int mBlurSeriesLength;

    private ShaderProgram mCrossfadeShaderProgram;
    private Framebuffer mCrossfadeFramebuffer;
    private Texture mCrossfadeRenderTarget;
    /**
     * The size of the largest frame in the current series, which sets the size of the crossfade
     * target. Both values are taken from any bitmap that exceeds either one, and startAnimation
     * resets them to 0.
     */
    private int mLargestFrameWidth;
    private int mLargestFrameHeight;
    private final Queue<Texture> mFrameQueue;
    /**
     * The capacity is 6, so put blocks the worker whenever 6 bitmaps are waiting, until
     * updateAnimation drains them.
     */
    private final BlockingQueue<Bitmap> mAwaitingFrames = new ArrayBlockingQueue<>(6);
    private double mBlurAmount = 0.0;
    private volatile BlurTask mBlurTask = null;
    private volatile boolean mIsAnimating = false;
    /**
     * Seconds since the last frame step. getFrameProgression turns this into the crossfade
     * progress.
     */
    private double mAnimationTimer = 0.0;

    /**
     * Owned here: each frame is recycled when it is replaced, and it stays visible across
     * startAnimation until the new series arrives.
     */
    private Texture mCurrentFrame = null;
    private Texture mNextFrame = null;

    BlurRenderer(Context context, FullScreenQuad fullScreenQuad, ShaderManager shaderManager)
    {
        mContext = context;
        mFullScreenQuad = fullScreenQuad;
        mShaderManager = shaderManager;

        mBlurSeriesLength = SystemUtils.isLowRamDevice(context) ? 1 : 5;
        mFrameQueue = new ArrayDeque<>(mBlurSeriesLength);
    }

    /**
     * Sized to the largest frame of the series, so smaller frames are stretched onto the
     * full-screen quad at that resolution.
     */
    private synchronized void allocateCrossfadeFramebuffer()
    {
        deallocateCrossfadeFramebuffer();

        mCrossfadeRenderTarget = Texture.createRgb(mLargestFrameWidth, mLargestFrameHeight);

        mCrossfadeFramebuffer = new Framebuffer();
        mCrossfadeFramebuffer.bind();
        mCrossfadeFramebuffer.attachColorRenderTarget(mCrossfadeRenderTarget, 0);
    }

    private void clearFrameQueue()
    {
        for (Texture texture : mFrameQueue)
        {
            texture.recycle();
        }
        mFrameQueue.clear();
    }

    /**
     * When the framebuffer is missing, or progress is within 0.0001 of 0 or 1, this returns a or b
     * directly without drawing. Otherwise it returns the shared render target, which the next call
     * overwrites.
     */
    private Texture crossfadeFrames(Texture a, Texture b, double progress)
    {
        if (mCrossfadeFramebuffer == null)
        {
            Log.w("BlurRenderer", "Framebuffer unavailable!");
            return a;
        }

        if (Math.abs(progress) < 0.0001)
        {
            return a;
        }

        if (Math.abs(1.0 - progress) < 0.0001)
        {
            return b;
        }

        // The crossfade framebuffer stays bound after this returns, so the caller has to bind its
        // own target before drawing.
        mCrossfadeFramebuffer.bind();

        GLES20.glViewport(0, 0,
                mCrossfadeRenderTarget.getWidth(),
                mCrossfadeRenderTarget.getHeight());
        GLES20.glDisable(GLES20.GL_BLEND);

        mCrossfadeShaderProgram.use();
        mCrossfadeShaderProgram.setUniformDouble("uProgress", progress);

        a.bind(0);
        b.bind(1);

        mFullScreenQuad.render();

        return mCrossfadeRenderTarget;
    }

    private synchronized void deallocateCrossfadeFramebuffer()
    {
        if (mCrossfadeFramebuffer != null)
        {
            mCrossfadeFramebuffer.recycle();
            mCrossfadeFramebuffer = null;
        }

        if (mCrossfadeRenderTarget != null)
        {
            mCrossfadeRenderTarget.recycle();
            mCrossfadeRenderTarget = null;
        }
    }

    /**
     * Takes ownership of the bitmap: it is recycled right after upload, so the sender must not
     * touch it afterwards.
     */
    private void enqueueFrame(Bitmap bitmap)
    {
        // Upload the bitmap to the GPU and recycle the Java-managed copy
        Texture texture = Texture.createFromBitmap(bitmap, SystemUtils.isLowRamDevice(mContext));
        mFrameQueue.add(texture);

        if (bitmap.getWidth() > mLargestFrameWidth || bitmap.getHeight() > mLargestFrameHeight)
        {
            mLargestFrameWidth = bitmap.getWidth();
            mLargestFrameHeight = bitmap.getHeight();
        }

        bitmap.recycle();

        // With a series of 5, the fifth arrival starts playback: the first texture becomes current
        // and the second becomes next. With a series of 1, the queue is left empty and next is
        // null.
        if (mFrameQueue.size() == mBlurSeriesLength)
        {
            mIsAnimating = true;
            // The frame shown until now, such as the last one of the previous series, is freed.
            if (mCurrentFrame != null)
            {
                mCurrentFrame.recycle();
            }
            mCurrentFrame = mFrameQueue.remove();
            mNextFrame = mFrameQueue.peek();
            // Allocated only here, once the size of the largest frame in the series is known.
            allocateCrossfadeFramebuffer();
        }
    }

    private double getFrameProgression()
    {
        // The timer is scaled over 0.1 seconds and clamped. For example, 0.05 seconds gives a
        // progress of 0.5.
        return MathUtils.clamp(mAnimationTimer / 0.1, 0.0, 1.0);
    }

    boolean canStartAnimating(double blurAmount)
    {
        // Changes smaller than 0.01 in blur amount are ignored unless the caller forces a restart.
        return Math.abs(mBlurAmount - blurAmount) >= 0.01;
    }

    synchronized void enqueueFrameLater(Bitmap bitmap)
    {
        try
        {
            mAwaitingFrames.put(bitmap);
        }
        catch (InterruptedException ignored)
        {
        }
    }

    Texture getCurrentFrame(Texture fallbackFrame)
    {
        if (mNextFrame == null)
        {
            // With no next frame nothing is crossfaded. The fallback appears only when there is no
            // current frame at all, for example after an unblurred series ends.
            return mCurrentFrame != null ? mCurrentFrame : fallbackFrame;
        }
        else
        {
            return crossfadeFrames(mCurrentFrame, mNextFrame, getFrameProgression());
        }
    }

    public boolean isAnimating()
    {
        return mIsAnimating;
    }

    public void onSurfaceCreated()
    {
        // The old textures and framebuffer died with the previous context, so they are dropped
        // rather than recycled.
        mFrameQueue.clear();
        mCurrentFrame = null;
        mNextFrame = null;
        mCrossfadeFramebuffer = null;
        mCrossfadeRenderTarget = null;

        mCrossfadeShaderProgram = new ShaderManager.Obtainer()
            .setAssetManager(mContext.getAssets())
            .setVertexShader("shaders/passthrough_invy.vert")
            .setFragmentShader("shaders/crossfade.frag")
            .bindAttributeLocation("iPosition", 0)
            .bindAttributeLocation("iTexCoord", 1)
            .obtainFromManager(mShaderManager);

        // Units 0 and 1 match the order in which crossfadeFrames binds its from and to textures.
        mCrossfadeShaderProgram.use();
        mCrossfadeShaderProgram.setUniformInt("uFromSampler", 0);
        mCrossfadeShaderProgram.setUniformInt("uToSampler",   1);
    }

    /**
     * The source bitmap is recycled here when the request is skipped. Otherwise it is handed to
     * the task, whose cleanup recycles it.
     */
    void startAnimation(final Bitmap source,
                        double blurAmount,
                        boolean force,
                        int areaAtMaxBlur)
    {
        blurAmount = MathUtils.clamp(blurAmount, 0.0, 1.0);

        if (!(force || canStartAnimating(blurAmount)))
        {
            source.recycle();
            return;
        }

        // Waits for the previous task so its frames stop arriving before the queue is cleared.
        // Frames it left in mAwaitingFrames are dropped with it.
        if (mBlurTask != null)
        {
            // cancel(false) does not interrupt the worker. The worker checks isCancelled between
            // frames, and get blocks until it returns.
            mBlurTask.cancel(false);

            try
            {
                if (mBlurTask != null)
                {
                    mBlurTask.get();
                }
            }
            catch (CancellationException ignored)
            {
            }
            catch (Exception e)
            {
                Log.w("BlurRenderer", "Something happened when waiting for blurring to finish", e);
            }
        }

        // The amount currently shown becomes the start of the new series, so the blur continues
        // from where it is.
        double prevBlurAmount = mBlurAmount;
        mBlurAmount = blurAmount;
        mIsAnimating = false;
        mAnimationTimer = 0.0;

        Bitmap staleFrame;
        while ((staleFrame = mAwaitingFrames.poll()) != null)
        {
            staleFrame.recycle();
        }

        // Recycles the queued textures but keeps mCurrentFrame, so the last shown frame stays on
        // screen until enqueueFrame replaces it.
        clearFrameQueue();
        // The next frame was in the queue and is gone with it.
        mNextFrame = null;

        mLargestFrameWidth = 0;
        mLargestFrameHeight = 0;

        mBlurTask = new BlurTask(this,
                mContext.getApplicationContext(),
                areaAtMaxBlur);

        // Arguments are the source, the frame count, and the start and end blur amounts, in that
        // order.
        mBlurTask.execute(source, mBlurSeriesLength, prevBlurAmount, blurAmount);
    }

    /**
     * @param deltaTime Time elapsed between the previous frame and this one
     */
    void updateAnimation(double deltaTime)
    {
        // Uploads every parked bitmap on this thread, since GL textures can only be created here.
        while (!mAwaitingFrames.isEmpty())
        {
            enqueueFrame(mAwaitingFrames.remove());
        }

        if (!mIsAnimating)
        {
            return;
        }

        mAnimationTimer += deltaTime;

        // With a series of 1, enqueueFrame has already removed the only frame, so playback ends on
        // the first update.
        if (mFrameQueue.isEmpty())
        {
            // Nothing left to show: a series of one frame ends here.
            mIsAnimating = false;
            return;
        }

        // Frames advance every 0.1 seconds. In between, getCurrentFrame crossfades using this
        // timer.
        if (mAnimationTimer < 0.1)
        {
            return;
        }

        // Time to move to the next frame in the animation!

        if (mCurrentFrame != null)
        {
            mCurrentFrame.recycle();
            System.gc();
        }

        mCurrentFrame = mFrameQueue.remove();
        mNextFrame = mFrameQueue.peek();

        // On the last frame no crossfade is needed, so the framebuffer is freed. If the blur is
        // below 0.05, the frame is freed too and callers get their fallback.
        if (mNextFrame == null)
        {
            deallocateCrossfadeFramebuffer();

            if (mBlurAmount < 0.05)
            {
                // Reached the end of the animation and there is no blur,
                // free some memory by recycling the current frame.

                mCurrentFrame.recycle();
                mCurrentFrame = null;
            }
        }

        if (mFrameQueue.isEmpty())
        {
            mIsAnimating = false;
        }

        mAnimationTimer = 0.0;
    }
}
