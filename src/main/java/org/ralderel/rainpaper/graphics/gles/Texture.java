/*
 * Creates and holds GL 2D textures, filled from a Bitmap, from a PKM asset of ETC1 data, or left
 * empty as RGB or RGBA render targets. Every factory first calls generate, which leaves the new
 * name bound with linear filtering and edge clamping, and the upload that follows goes into that
 * bound texture. Each instance keeps the name and level-0 size for binding, attaching and
 * deletion.
 */
package org.ralderel.rainpaper.graphics.gles;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.opengl.ETC1;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A GLES 2.0 texture name with the size of its level 0.
 */
public class Texture {
    private final int mName;
    private final int mWidth;
    private final int mHeight;

    public Texture(int name, int width, int height) {
        mName = name;
        mWidth = width;
        mHeight = height;
    }

    private static int generate() {
        int[] names = new int[1];
        GLES20.glGenTextures(1, names, 0);
        // Binding here makes the following glTexParameteri calls and the caller's upload apply to
        // this name, on the active texture unit.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, names[0]);
        // Linear minification needs no mipmaps, so a single level-0 upload is enough to make the
        // texture usable.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        return names[0];
    }

    /**
     * @param lowRam stores the image as 16-bit RGB 565 instead of 32-bit colour
     */
    public static Texture createFromBitmap(Bitmap bitmap, boolean lowRam) {
        int name = generate();
        // The RGB 565 copy has the same size, so the size is read from the original bitmap.
        Bitmap upload = lowRam ? bitmap.copy(Bitmap.Config.RGB_565, false) : bitmap;
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, upload, 0);
        return new Texture(name, bitmap.getWidth(), bitmap.getHeight());
    }

    /**
     * Loads an ETC1 texture from a PKM file: a 16-byte header ("PKM 10", format, padded width and
     * height, width and height, big-endian) followed by the compressed blocks.
     */
    public static Texture createFromPkmAsset(AssetManager assetManager, String path) {
        try (DataInputStream in = new DataInputStream(assetManager.open(path, AssetManager.ACCESS_STREAMING))) {
            byte[] magic = new byte[6];
            in.readFully(magic);
            if (!new String(magic, "US-ASCII").equals("PKM 10")) {
                throw new IOException(path + " is not a PKM file");
            }
            // Skips the two-byte format field; the header is 6 + 2 + 4 × 2 = 16 bytes.
            in.readUnsignedShort();
            int paddedWidth = in.readUnsignedShort();
            int paddedHeight = in.readUnsignedShort();
            int width = in.readUnsignedShort();
            int height = in.readUnsignedShort();
            // ETC1 packs each 4×4 block into 8 bytes, counted over the padded size: 256×128 gives
            // 64 × 32 × 8 = 16384 bytes.
            int size = (paddedWidth / 4) * (paddedHeight / 4) * 8;
            byte[] data = new byte[size];
            in.readFully(data);
            // GL reads from a direct buffer in native order, and position(0) rewinds the buffer
            // after put so the upload starts at the first block.
            ByteBuffer buffer = ByteBuffer.allocateDirect(size).order(ByteOrder.nativeOrder());
            buffer.put(data).position(0);
            int name = generate();
            // GL receives the unpadded width and height, while the byte count covers the padded
            // blocks.
            GLES20.glCompressedTexImage2D(GLES20.GL_TEXTURE_2D, 0, ETC1.ETC1_RGB8_OES,
                    width, height, 0, size, buffer);
            return new Texture(name, width, height);
        } catch (IOException e) {
            throw new IllegalArgumentException("cannot read " + path, e);
        }
    }

    private static Texture createEmpty(int format, int width, int height) {
        int name = generate();
        // Null data allocates storage without filling it; GLES 2.0 requires the internal and pixel
        // formats to match, which is why format is passed twice.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, format, width, height, 0, format,
                GLES20.GL_UNSIGNED_BYTE, null);
        return new Texture(name, width, height);
    }

    public static Texture createRgb(int width, int height) {
        return createEmpty(GLES20.GL_RGB, width, height);
    }

    public static Texture createRgba(int width, int height) {
        return createEmpty(GLES20.GL_RGBA, width, height);
    }

    public void bind(int unit) {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mName);
    }

    /**
     * This binds to the external-image target instead of GL_TEXTURE_2D; generate configures only
     * the 2D target.
     */
    public void bindOES(int unit) {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mName);
    }

    public int getName() {
        return mName;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public void recycle() {
        GLES20.glDeleteTextures(1, new int[] {mName}, 0);
    }
}
