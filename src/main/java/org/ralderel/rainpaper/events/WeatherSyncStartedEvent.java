package org.ralderel.rainpaper.events;

/**
 * Event that is fired when the weather synchronization service begins its work.
 */
public class WeatherSyncStartedEvent {
}
