/*
 * Builds GLSL programs from asset files and caches them by file pair. An Obtainer collects
 * filenames, the asset manager, attribute locations and preprocessor defines into an
 * ObtainRequest. obtainFromManager looks the pair up in the manager's map and builds only on a
 * miss, while obtainNew always builds a fresh program that is not cached.
 */
package org.ralderel.rainpaper.graphics;

import android.content.res.AssetManager;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.ralderel.rainpaper.graphics.gles.ShaderProgram;

public class ShaderManager {
    private static final String TAG = "ShaderManager";
    private final HashMap<String, ShaderProgram> mProgramMap = new HashMap<>();

    private static final class ObtainRequest {
        private String mVertexShaderFilename;
        private String mFragmentShaderFilename;
        private AssetManager mAssetManager;
        private final HashMap<String, Integer> mAttribLocations = new HashMap<>();
        private final HashMap<String, String> mDefines = new HashMap<>();

        /**
         * Loads both shaders with the defines and binds each attribute location before linking, so
         * the locations take effect at link time, then links. Any exception is logged, the partial
         * program is recycled and null is returned.
         */
        ShaderProgram satisfy() {
            ShaderProgram program = new ShaderProgram();
            try {
                program.loadVertexShader(mAssetManager, mVertexShaderFilename, mDefines);
                program.loadFragmentShader(mAssetManager, mFragmentShaderFilename, mDefines);
                for (Map.Entry<String, Integer> mapEntry : mAttribLocations.entrySet()) {
                    program.bindAttribLocation(mapEntry.getKey(), mapEntry.getValue());
                }
                program.link(true);
            } catch(Exception e) {
                Log.e(TAG, e.toString());
                program.recycle();
                program = null;
            }
            return program;
        }
    };

    public static final class Obtainer {
        private final ObtainRequest mRequest = new ObtainRequest();

        Obtainer setVertexShader(String filename) {
            mRequest.mVertexShaderFilename = filename;
            return this;
        }

        Obtainer setFragmentShader(String filename) {
            mRequest.mFragmentShaderFilename = filename;
            return this;
        }

        public Obtainer setAssetManager(AssetManager assetManager) {
            mRequest.mAssetManager = assetManager;
            return this;
        }

        Obtainer bindAttributeLocation(String name, int location) {
            mRequest.mAttribLocations.put(name, location);
            return this;
        }

        public Obtainer define(String name) {
            // A define given no value gets the value 1.
            return define(name, "1");
        }

        Obtainer define(String name, String value) {
            mRequest.mDefines.put(name, value);
            return this;
        }

        ShaderProgram obtainFromManager(ShaderManager manager) {
            return manager.obtainShaderProgram(mRequest);
        }

        ShaderProgram obtainNew() {
            return mRequest.satisfy();
        }
    }

    ShaderProgram obtainShaderProgram(ObtainRequest request) {
        // The key joins the vertex and fragment filenames with a bar, so attribute locations and
        // defines play no part in the lookup. For example, drop.vert with drop.frag gives
        // shaders/drop.vert|shaders/drop.frag.
        String key = request.mVertexShaderFilename + "|" + request.mFragmentShaderFilename;
        ShaderProgram program = mProgramMap.get(key);
        if (program == null) {
            // A failed build is not stored, so a later request for the same pair tries again.
            program = request.satisfy();
            if (program != null) {
                mProgramMap.put(key, program);
            }
        }
        return program;
    }
}
