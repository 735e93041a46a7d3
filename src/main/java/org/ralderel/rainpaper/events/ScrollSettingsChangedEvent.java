package org.ralderel.rainpaper.events;

/**
 * Event that is fired when scroll settings have changed.
 */
public class ScrollSettingsChangedEvent {

    /**
     * Carries no data; receivers reread the scroll settings.
     */
    public ScrollSettingsChangedEvent() {
    }

}
