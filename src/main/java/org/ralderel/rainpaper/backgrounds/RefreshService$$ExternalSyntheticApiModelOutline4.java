/*
 * Declares an empty abstract class with no members in this package.
 */
package org.ralderel.rainpaper.backgrounds;

public abstract class RefreshService$$ExternalSyntheticApiModelOutline4 {}
