package org.ralderel.rainpaper.events;

/**
 * Event that is fired when the current background is changed.
 */
public class BackgroundChangedEvent {

    /**
     * Carries no data; receivers have to read the current background themselves.
     */
    public BackgroundChangedEvent() {
    }

}
