package org.ralderel.rainpaper.graphics;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import org.ralderel.rainpaper.utils.MathUtils;

/**
 * BlurTask handles constructing the blur animation frame series. It's meant to be
 * used on a per-image basis.
 */
class BlurTask extends AsyncTask<Void, Void, Void>
{
    /**
     * Each BlurTask runs a single execute() call, with state set in execute() before it is queued.
     */
    private int mBlurSeriesLength;
    private Bitmap mImage;
    private BlurMethod mBlurMethod;
    private final BlurRenderer mBlurRenderer;
    private double mBlurAmountStart;
    private double mBlurAmountEnd;
    private final int mAreaAtMaxBlur;

    BlurTask(BlurRenderer blurRenderer, Context context, int areaAtMaxBlur)
    {
        mBlurRenderer = blurRenderer;
        // Uses getApplicationContext() from the caller, so the task does not hold an Activity.
        mBlurMethod = new RenderScriptBlurMethod(context);
        mAreaAtMaxBlur = areaAtMaxBlur;
    }

    /**
     * @param image         Bitmap to be blurred
     * @param blurRadiusAmt Blur radius, in the range [0, 25]
     * @param width         Downscaled width
     * @param height        Downscaled height
     */
    private Bitmap blur(Bitmap image, double blurRadiusAmt, int width, int height)
    {
        // 25 is the upper limit the blur methods accept.
        if (blurRadiusAmt < 0.0 || blurRadiusAmt > 25.0)
        {
            throw new IllegalArgumentException("Blur radius must be in range [0, 25]");
        }

        return mBlurMethod.blur(image, width, height, blurRadiusAmt);
    }

    private void cleanup()
    {
        if (mBlurMethod != null)
        {
            mBlurMethod.cleanup();
            mBlurMethod = null;
        }
        if (mImage != null)
        {
            mImage.recycle();
            mImage = null;
        }
    }

    private void prepare()
    {
        mBlurMethod.prepare();
    }

    @Override
    protected Void doInBackground(Void... p)
    {
        int origWidth = mImage.getWidth();
        int origHeight = mImage.getHeight();

        double aspect = origHeight * 1.0 / origWidth;

        // Scale the maximum blur radius with the image area, capped at 25
        double maxBlurAmt = Math.min((origWidth * origHeight) / (double)mAreaAtMaxBlur * 25, 25);

        double blurAmtStart = MathUtils.clamp(mBlurAmountStart * maxBlurAmt, 0, 25);
        double blurAmtEnd   = MathUtils.clamp(mBlurAmountEnd   * maxBlurAmt, 0, 25);

        // Don't allow blur to normally scale below this size.
        final int MIN_DOWNSCALE_WIDTH = origWidth >> 3;
        final int MIN_DOWNSCALE_HEIGHT = origHeight >> 3;

        // When starting from an already blurred state, skip the first frame,
        // which would only repeat the starting blur
        final int animStart;
        final int animEnd;

        // Starting amounts below 0.05 count as unblurred and include frame 0.
        if (mBlurAmountStart < 0.05)
        {
            animStart = 0;
            animEnd = mBlurSeriesLength;
        }
        else
        {
            animStart = 1;
            animEnd = mBlurSeriesLength + 1;
        }

        for (int i = animStart; i < animEnd; ++i)
        {
            if (isCancelled())
            {
                break;
            }

            // With 5 frames from 0, fractions run 0, 0.25 … 1. From a blurred start they run 0.2
            // … 1. The last frame, the only one in a series of one, is the target blur.
            double frame = i == animEnd - 1 ? 1.0 : i * 1.0 / (animEnd - 1);
            double blurAmt = MathUtils.lerp(blurAmtStart, blurAmtEnd, frame);
            double normalizedBlurAmt = blurAmt / 25;
            double quadScale = Math.pow(1.0 - normalizedBlurAmt, 2);
            // The width shrinks quadratically with blur, is rounded to a multiple of 4, and is
            // never less than 4.
            int nextWidth = Math.max(4, MathUtils.roundMul4((int)(origWidth * quadScale)));
            int nextHeight = Math.max(2, (int)(nextWidth * aspect));

            nextWidth = Math.max(MIN_DOWNSCALE_WIDTH, nextWidth);
            nextHeight = Math.max(MIN_DOWNSCALE_HEIGHT, nextHeight);

            final Bitmap result = blur(mImage, blurAmt, nextWidth, nextHeight);

            mBlurRenderer.enqueueFrameLater(result);
        }

        // Frees the source image and the blur state even when the loop stopped early on cancel.
        cleanup();

        return null;
    }

    public void execute(Bitmap image, int blurSeriesLength, double blurAmountStart, double blurAmountEnd)
    {
        mImage = image;
        mBlurSeriesLength = blurSeriesLength;
        mBlurAmountStart = blurAmountStart;
        mBlurAmountEnd   = blurAmountEnd;

        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected void finalize() throws Throwable
    {
        try
        {
            cleanup();
        }
        finally
        {
            super.finalize();
        }
    }

    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();
        // Runs on the UI thread, as BlurMethod.prepare requires.
        prepare();
    }
}
