/*
 * The get method returns null; no instance is created here.
 */
package org.ralderel.rainpaper.backgrounds.muzei;

import org.ralderel.rainpaper.api.IBackgroundSource;

public abstract class MuzeiSource extends IBackgroundSource.Stub {

    public static MuzeiSource get() {
        return null;
    }
}
