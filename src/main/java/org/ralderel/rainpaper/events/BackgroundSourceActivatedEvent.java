package org.ralderel.rainpaper.events;

/**
 * Fired when a background source is activated.
 */
public class BackgroundSourceActivatedEvent {

    public final int mSourceId;

    /**
     * sourceId is the numeric id of the source that was just activated.
     */
    public BackgroundSourceActivatedEvent(int sourceId) {
        mSourceId = sourceId;
    }

}
