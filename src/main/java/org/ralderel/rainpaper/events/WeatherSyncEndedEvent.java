package org.ralderel.rainpaper.events;

/**
 * Event that is fired when the weather synchronization service completes its work.
 */
public class WeatherSyncEndedEvent {
}
