/*
 * Carries weather data together with its creation time in epoch milliseconds and a flag telling
 * whether the synchronizer produced it.
 */
package org.ralderel.rainpaper.events;

import java.util.Date;

import org.ralderel.rainpaper.weather.WeatherData;

/**
 * Fired when the weather information is changed.
 */
public class WeatherDataChangedEvent {

    private WeatherData mWeatherData;
    private long mCreationTime;
    private boolean mFromSynchronizer;

    public WeatherDataChangedEvent(WeatherData weatherData, boolean fromSynchronizer) {
        // Built with WeatherData's copy constructor instead of keeping the caller's reference.
        mWeatherData = new WeatherData(weatherData);
        // Wall-clock milliseconds at construction, not the time the weather data was fetched.
        mCreationTime = new Date().getTime();
        mFromSynchronizer = fromSynchronizer;
    }

    public long getCreationTime() {
        return mCreationTime;
    }

    public WeatherData getWeatherData() {
        return mWeatherData;
    }

    public boolean isFromSynchronizer() {
        return mFromSynchronizer;
    }

}
