/*
 * Holds one quad whose vertex data can be rewritten to cover a pixel rectangle of the screen.
 * onSurfaceCreated allocates both buffers with the same interleaved layout and byte indices as
 * FullScreenQuad. updateVertices overwrites the vertex data in place, and render draws whatever
 * quad was last written.
 */
package org.ralderel.rainpaper.graphics;

import android.graphics.Rect;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

class ParallaxQuad {
    private final int[] mGPUBuffers = new int[2];

    public void onSurfaceCreated() {
        GLES20.glGenBuffers(2, mGPUBuffers, 0);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, mGPUBuffers[0]);
        float[] backgroundQuadVertices = new float[] {
                // ( X,     Y,   Tex Coord )
                -1.0f, 1.0f, 0.5f, 0.0f, // top left
                1.0f, 1.0f, 1.0f, 0.0f, // top right
                1.0f, -1.0f, 1.0f, 1.0f, // bottom right
                -1.0f, -1.0f, 0.0f, 1.0f, // bottom left
        };
        // Allocated for dynamic draw with 64 bytes, the exact size updateVertices later replaces
        // with glBufferSubData, so onSurfaceCreated must run before any update.
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, 4 * backgroundQuadVertices.length,
                FloatBuffer.wrap(backgroundQuadVertices), GLES20.GL_DYNAMIC_DRAW);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, mGPUBuffers[1]);
        GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, 6, ByteBuffer.wrap(new byte[] {
                0, 1, 2,
                0, 2, 3
        }), GLES20.GL_STATIC_DRAW);
    }

    public void render() {
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, mGPUBuffers[0]);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, mGPUBuffers[1]);
        GLES20.glVertexAttribPointer(0, 2, GLES20.GL_FLOAT, false, 16, 0);
        GLES20.glVertexAttribPointer(1, 2, GLES20.GL_FLOAT, false, 16, 8);
        GLES20.glEnableVertexAttribArray(0);
        GLES20.glEnableVertexAttribArray(1);
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, 6, GLES20.GL_UNSIGNED_BYTE, 0);
        GLES20.glDisableVertexAttribArray(0);
        GLES20.glDisableVertexAttribArray(1);
    }

    /**
     * Only positions come from the rectangle; S and T are set to 0 and 1, so the whole texture is
     * stretched over it.
     */
    void updateVertices(Rect parallaxVisibleRegion, int screenWidth, int screenHeight) {
        float[] parallaxQuadVertices = new float[] {
                // (  X,   Y,   S,  T )
                parallaxVisibleRegion.left, parallaxVisibleRegion.top, 0.0f, 0.0f,
                parallaxVisibleRegion.right, parallaxVisibleRegion.top, 1.0f, 0.0f,
                parallaxVisibleRegion.right, parallaxVisibleRegion.bottom, 1.0f, 1.0f,
                parallaxVisibleRegion.left, parallaxVisibleRegion.bottom, 0.0f, 1.0f,
        };

        // Maps pixels to clip space and flips Y. On a 1080 by 1920 screen, x 270 becomes
        // 270*2/1080-1 = -0.5, y 0 becomes 1 and y 1920 becomes -1. A zero width or height gives
        // infinite coordinates.
        for (int i=0;i < 4;++i) {
            int index = i*4;
            parallaxQuadVertices[index] = parallaxQuadVertices[index] * (2.0f / screenWidth) - 1.0f;
            parallaxQuadVertices[index+1] = parallaxQuadVertices[index+1] * (2.0f / -screenHeight) + 1.0f;
        }

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, mGPUBuffers[0]);
        GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER, 0, 4 * parallaxQuadVertices.length,
                FloatBuffer.wrap(parallaxQuadVertices));
    }
}
