/*
 * Embeds a MainRenderer preview in a layout as a GLSurfaceView and forwards the view's pause and
 * resume to the renderer. In the layout editor no renderer is created, so pause and resume skip
 * it.
 */
package org.ralderel.rainpaper.ui;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import org.ralderel.rainpaper.graphics.MainRenderer;

public class PreviewView extends GLSurfaceView implements MainRenderer.Callbacks {

    private MainRenderer mRenderer;

    public PreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);

        startup();
    }

    private void startup() {
        if (isInEditMode()) {
            return;
        }

        mRenderer = new MainRenderer(getContext(), this, 2);

        setEGLContextClientVersion(2);
        // RGB with 8 bits per channel and no alpha, depth or stencil; frames are drawn only when a
        // render is requested, and the GL context is kept across pauses where the device allows
        // it.
        setEGLConfigChooser(8, 8, 8, 0, 0, 0);
        setPreserveEGLContextOnPause(true);
        setRenderer(mRenderer);
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }

    @Override
    public void onPause() {
        super.onPause();

        if (mRenderer != null) {
            mRenderer.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mRenderer != null) {
            mRenderer.onResume();
        }
    }

    public void setRendererFlags(int flags) {
        mRenderer.setFlags(flags);
    }
}
