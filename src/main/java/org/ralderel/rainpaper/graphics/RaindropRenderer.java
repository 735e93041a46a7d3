/*
 * Base for raindrop drawers. onSurfaceCreated makes a fresh quad batcher and gets the shape atlas
 * from the texture manager. Subclasses wrap their quad submission between prepare, which hands the
 * atlas to the batcher, and finish.
 */
package org.ralderel.rainpaper.graphics;

import android.content.res.AssetManager;

import org.ralderel.rainpaper.graphics.gles.Texture;
import org.ralderel.rainpaper.simulation.RainProperties;

public abstract class RaindropRenderer {
    AssetManager mAssetManager;

    TextureManager mTextureManager;

    QuadRenderer mQuadRenderer;

    private Texture mShapeAtlas;

    RainProperties mRainProperties;

    RaindropRenderer(AssetManager assetManager, TextureManager textureManager) {
        mAssetManager = assetManager;
        mTextureManager = textureManager;
    }

    void finish() {
        mQuadRenderer.finish();
    }

    public void onSurfaceCreated() {
        mQuadRenderer = new QuadRenderer();
        // prepare and finish both use the batcher made here, so this must run before either is
        // called.
        mShapeAtlas = mTextureManager.obtainTexture(mAssetManager, "images/shapes.png");
    }

    void prepare() {
        mQuadRenderer.prepare(mShapeAtlas);
    }

    public void setRainProperties(RainProperties properties) {
        mRainProperties = properties;
    }
}
