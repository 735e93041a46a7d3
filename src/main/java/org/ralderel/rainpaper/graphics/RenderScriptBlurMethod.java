/*
 * Blurs bitmaps with RenderScript's intrinsic Gaussian blur after scaling them to a requested
 * size. The RenderScript context and script are made once in the constructor and reused by each
 * blur until cleanup destroys them, after which blur must not be called.
 */
package org.ralderel.rainpaper.graphics;

import android.content.Context;
import android.graphics.Bitmap;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

public class RenderScriptBlurMethod implements BlurMethod {

    private RenderScript mRenderScript;
    private ScriptIntrinsicBlur mBlurIntrinsic;

    RenderScriptBlurMethod(Context context) {
        mRenderScript = RenderScript.create(context);
        mBlurIntrinsic = ScriptIntrinsicBlur.create(mRenderScript,
                Element.U8_4(mRenderScript));
    }

    @Override
    public void prepare() {
    }

    @Override
    public Bitmap blur(Bitmap source, int destWidth, int destHeight, double radius) {
        Bitmap image;
        if (source.getWidth() != destWidth || source.getHeight() != destHeight) {
            image = Bitmap.createScaledBitmap(source, destWidth, destHeight, true);
        } else {
            image = source;
        }

        // With zero radius no blur runs. The scaled image is returned, or a copy when no scaling
        // was needed, so the caller never receives source itself.
        if (radius == 0.0) {
            if (image == source) {
                return source.copy(source.getConfig(), source.isMutable());
            }
            return image;
        }

        // The output is allocated as ARGB_8888 to match the U8_4 element the script was created
        // with.
        Bitmap bitmap = Bitmap.createBitmap(destWidth, destHeight, Bitmap.Config.ARGB_8888);
        Allocation tmpIn = Allocation.createFromBitmap(mRenderScript, image);
        Allocation tmpOut = Allocation.createFromBitmap(mRenderScript, bitmap);

        mBlurIntrinsic.setRadius((float)radius);
        mBlurIntrinsic.setInput(tmpIn);
        mBlurIntrinsic.forEach(tmpOut);
        tmpOut.copyTo(bitmap);

        // Only an intermediate scaled bitmap is recycled here; source remains the caller's.
        if (source != image) {
            image.recycle();
        }

        tmpIn.destroy();
        tmpOut.destroy();
        return bitmap;
    }

    @Override
    public void cleanup() {
        if (mBlurIntrinsic != null) {
            mBlurIntrinsic.destroy();
            mBlurIntrinsic = null;
        }

        if (mRenderScript != null) {
            mRenderScript.destroy();
            mRenderScript = null;
        }
    }
}
