package org.ralderel.rainpaper.events;

/**
 * Event that is fired when the current rain scale is changed.
 */
public class RainScaleChangedEvent {

    public final double mNewScale;

    /**
     * The new scale is stored as given, with no range check.
     */
    public RainScaleChangedEvent(double newScale) {
        mNewScale = newScale;
    }

}
