/*
 * Caches GL textures built from image assets. The key is the asset path only, so later requests
 * for a path reuse the first upload whichever AssetManager they pass.
 */
package org.ralderel.rainpaper.graphics;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.ralderel.rainpaper.graphics.gles.Texture;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

/**
 * Loads each image asset into one texture and hands the same texture out for the same path.
 */
public class TextureManager {
    private final HashMap<String, Texture> mTextures = new HashMap<>();

    public Texture obtainTexture(AssetManager assetManager, String path) {
        Texture texture = mTextures.get(path);
        if (texture == null) {
            Bitmap bitmap;
            try (InputStream in = assetManager.open(path)) {
                bitmap = BitmapFactory.decodeStream(in);
            } catch (IOException e) {
                // A missing or unreadable asset becomes an unchecked exception, and nothing is
                // cached for that path.
                throw new IllegalArgumentException("cannot read " + path, e);
            }
            texture = Texture.createFromBitmap(bitmap, false);
            // The pixels are already in the texture, so the bitmap's memory is freed at once.
            bitmap.recycle();
            mTextures.put(path, texture);
        }
        return texture;
    }
}
