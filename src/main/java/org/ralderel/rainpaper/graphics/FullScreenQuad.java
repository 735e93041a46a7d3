/*
 * Uploads one static quad spanning clip space from -1 to 1, with texture coordinates from 0 to 1,
 * and draws it as two indexed triangles. onSurfaceCreated must run on the current GL context
 * before render.
 */
package org.ralderel.rainpaper.graphics;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

class FullScreenQuad {
    private final int[] mGPUBuffers = new int[2];

    void onSurfaceCreated() {
        GLES20.glGenBuffers(2, mGPUBuffers, 0);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, mGPUBuffers[0]);
        float[] backgroundQuadVertices = new float[] {
                // ( X,     Y,   Tex Coord )
                -1.0f, 1.0f, 0.0f, 0.0f, // top left
                1.0f, 1.0f, 1.0f, 0.0f, // top right
                1.0f, -1.0f, 1.0f, 1.0f, // bottom right
                -1.0f, -1.0f, 0.0f, 1.0f, // bottom left
        };
        // Each vertex is 4 floats of 4 bytes each, so the 16 floats take 64 bytes. render reads
        // them with a 16-byte stride: position at offset 0 and texture coordinate at offset 8.
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, 4 * backgroundQuadVertices.length,
                FloatBuffer.wrap(backgroundQuadVertices), GLES20.GL_STATIC_DRAW);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, mGPUBuffers[1]);
        GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, 6, ByteBuffer.wrap(new byte[] {
                0, 1, 2,
                0, 2, 3
        }), GLES20.GL_STATIC_DRAW);
    }

    void render() {
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, mGPUBuffers[0]);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, mGPUBuffers[1]);
        GLES20.glVertexAttribPointer(0, 2, GLES20.GL_FLOAT, false, 16, 0);
        GLES20.glVertexAttribPointer(1, 2, GLES20.GL_FLOAT, false, 16, 8);
        GLES20.glEnableVertexAttribArray(0);
        GLES20.glEnableVertexAttribArray(1);
        // Six unsigned-byte indices draw triangles 0,1,2 and 0,2,3, which share the diagonal from
        // top left to bottom right.
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, 6, GLES20.GL_UNSIGNED_BYTE, 0);
        GLES20.glDisableVertexAttribArray(0);
        GLES20.glDisableVertexAttribArray(1);
    }
}
