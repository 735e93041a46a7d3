package org.ralderel.rainpaper.backgrounds.muzei;

/**
 * Class for storing information about an installed Muzei art source.
 */
public abstract class MuzeiArtSourceInfo {
}
