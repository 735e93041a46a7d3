/*
 * Snow settings: fromWeatherData copies snow intensity and wind speed and scales the flake size
 * range, e.g. scale 2 gives sizes from 0.2 to 1.0.
 */
package org.ralderel.rainpaper.simulation;

import org.ralderel.rainpaper.weather.WeatherData;

public class SnowProperties {
    public double mSnowIntensity = 0.0;
    public double mMinScale = 0.2;
    public double mMaxScale = 0.8;
    public double mWindStrength = 0.0;

    public static SnowProperties fromWeatherData(final WeatherData data, final double scale) {
        final SnowProperties props = new SnowProperties();
        props.mSnowIntensity = data.mSnowIntensity;
        props.mMinScale = 0.1 * scale;
        props.mMaxScale = 0.5 * scale;
        props.mWindStrength = data.mWindSpeed;
        return props;
    }
}
