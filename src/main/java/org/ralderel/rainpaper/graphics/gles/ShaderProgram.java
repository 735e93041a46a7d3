/*
 * Builds and drives one GL program. The program name is made at construction, and each
 * loadVertexShader or loadFragmentShader call compiles an asset with a #define prelude and
 * attaches it. Attribute locations are then bound and link finishes the program. use must come
 * before the uniform setters, which write to whichever program is current, and uniform locations
 * are looked up once per name and cached.
 */
package org.ralderel.rainpaper.graphics.gles;

import android.content.res.AssetManager;
import android.graphics.Color;
import android.opengl.GLES20;

import org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * A GLES 2.0 program built from shader files in the assets, each preceded by the given #defines.
 */
public class ShaderProgram {
    /**
     * This is a field initialiser, so constructing a ShaderProgram needs a current GL context.
     */
    private final int mProgram = GLES20.glCreateProgram();
    private final HashMap<String, Integer> mUniformLocations = new HashMap<>();

    private void loadShader(int type, AssetManager assetManager, String path, Map<?, ?> defines)
            throws IOException {
        StringBuilder source = new StringBuilder();
        // Each entry becomes its own line ahead of the file text: a key SAMPLES with value 4
        // yields "#define SAMPLES 4".
        for (Map.Entry<?, ?> define : defines.entrySet()) {
            source.append("#define ").append(define.getKey()).append(' ').append(define.getValue()).append('\n');
        }
        try (InputStream in = assetManager.open(path)) {
            source.append(IOUtils.toString(in, StandardCharsets.UTF_8));
        }
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source.toString());
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        // On failure the shader is deleted before the throw, and the compiler log is carried in
        // the message.
        if (status[0] != GLES20.GL_TRUE) {
            String log = GLES20.glGetShaderInfoLog(shader);
            GLES20.glDeleteShader(shader);
            throw new IllegalStateException(path + " does not compile: " + log);
        }
        GLES20.glAttachShader(mProgram, shader);
        // Flagged for deletion; it goes when the program does.
        GLES20.glDeleteShader(shader);
    }

    public void loadVertexShader(AssetManager assetManager, String path, Map<?, ?> defines) throws IOException {
        loadShader(GLES20.GL_VERTEX_SHADER, assetManager, path, defines);
    }

    public void loadFragmentShader(AssetManager assetManager, String path, Map<?, ?> defines) throws IOException {
        loadShader(GLES20.GL_FRAGMENT_SHADER, assetManager, path, defines);
    }

    /**
     * GL applies bound attribute locations only at link time, so this must be called before link.
     */
    public void bindAttribLocation(String name, int location) {
        GLES20.glBindAttribLocation(mProgram, location, name);
    }

    /**
     * @param check throw when the program does not link
     */
    public void link(boolean check) {
        GLES20.glLinkProgram(mProgram);
        int[] status = new int[1];
        GLES20.glGetProgramiv(mProgram, GLES20.GL_LINK_STATUS, status, 0);
        // With check false, a failed link goes unreported here.
        if (check && status[0] != GLES20.GL_TRUE) {
            throw new IllegalStateException("program does not link: " + GLES20.glGetProgramInfoLog(mProgram));
        }
    }

    public void use() {
        GLES20.glUseProgram(mProgram);
    }

    public void recycle() {
        GLES20.glDeleteProgram(mProgram);
    }

    private int location(String name) {
        Integer location = mUniformLocations.get(name);
        if (location == null) {
            // An unknown or optimised-out name gives -1, which is cached as well; GL ignores
            // uniform writes to location -1.
            location = GLES20.glGetUniformLocation(mProgram, name);
            mUniformLocations.put(name, location);
        }
        return location;
    }

    public void setUniformInt(String name, int value) {
        GLES20.glUniform1i(location(name), value);
    }

    public void setUniformFloat(String name, float value) {
        GLES20.glUniform1f(location(name), value);
    }

    public void setUniformDouble(String name, double value) {
        // GLES 2.0 uniforms are single precision, so the double is narrowed to a float.
        GLES20.glUniform1f(location(name), (float) value);
    }

    public void setUniformVec2(String name, double x, double y) {
        GLES20.glUniform2f(location(name), (float) x, (float) y);
    }

    /** Sets a vec4 from a packed ARGB colour, each channel as 0..1. */
    public void setUniformRgba(String name, int color) {
        // For example, 0x80FF0000 gives (1, 0, 0, about 0.502).
        GLES20.glUniform4f(location(name), Color.red(color) / 255f, Color.green(color) / 255f,
                Color.blue(color) / 255f, Color.alpha(color) / 255f);
    }

    public void setUniformMat4(String name, float[] matrix) {
        // With transpose false, the 16 floats are read in column-major order starting at offset 0.
        GLES20.glUniformMatrix4fv(location(name), 1, false, matrix, 0);
    }
}
