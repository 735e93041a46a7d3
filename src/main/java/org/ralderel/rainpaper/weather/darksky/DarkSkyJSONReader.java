package org.ralderel.rainpaper.weather.darksky;

import android.util.Log;

import com.google.gson.Gson;

import org.apache.commons.lang3.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.ralderel.rainpaper.utils.MathUtils;
import org.ralderel.rainpaper.weather.WeatherData;
import org.ralderel.rainpaper.weather.darksky.json.DataPoint;
import org.ralderel.rainpaper.weather.darksky.json.Forecast;

public class DarkSkyJSONReader {
  enum FCType {
    CURRENTLY, MINUTELY, HOURLY, DAILY
  }

  protected final Gson parser = new Gson();
  protected final InputStream input;

  public DarkSkyJSONReader(InputStream input) {
    this.input = input;
  }

  /**
   * Maps one data point onto normalized 0..1 effect levels; a null target gets a fresh
   * WeatherData.
   */
  public WeatherData populateWeatherData(DataPoint currently, WeatherData forecast) {
    if(forecast == null)
      forecast = new WeatherData();

    // Windyness
    forecast.mWindSpeed = (double)Math.min(currently.getWindSpeed(), 50.0) / (double)50.0;

    // ### Rain/Snow ###
    // Precipitation intensity is clamped to 0.4 and normalized to 0..1
    if(currently.getPrecipIntensity() > 0.0) {
      // Precipitation type is read only when the intensity is positive, so it may be absent when
      // there is none.
      if(currently.getPrecipType().contains("snow")) {
        forecast.mSnowIntensity = (double)Math.min(currently.getPrecipIntensity(), 0.4) / 0.4;
      } else if(currently.getPrecipType().contains("sleet")) {
        // Sleet splits the level between rain and snow, e.g. intensity 0.2 gives 0.5 / 2 = 0.25
        // for each.
        forecast.mRainIntensity = forecast.mSnowIntensity =
            ((double)Math.min(currently.getPrecipIntensity(), 0.4) / 0.4) / 2.0;
      } else if(currently.getPrecipType().contains("rain")) {
        forecast.mRainIntensity = (double)Math.min(currently.getPrecipIntensity(), 0.4) / 0.4;
      } else if(currently.getPrecipType().contains("hail")) {
        // Hail counts as rain with some added storminess
        forecast.mRainIntensity = (double)Math.min(currently.getPrecipIntensity(), 0.4) / 0.4;
        forecast.mStorminess = forecast.mRainIntensity / 2.0;
      }
    }

    forecast.mChanceOfRain = currently.getPrecipProbability();

    // ### THUNDERSTORM ###
    if(forecast.mWindSpeed > 0.5 ||
        forecast.mSnowIntensity + forecast.mRainIntensity > 0.5) {
      // A storm distance of 5 gives 1 - 5/20 = 0.75, added to half of any storminess from hail,
      // and capped at 1.
      if(!Double.isNaN(currently.getNearestStormDistance())) {
        // Closer storms are stormier; distances of 20 and beyond still count as 0.2
        forecast.mStorminess =
            Math.min(1.0,
                forecast.mStorminess / 2.0 + Math.max(1.0 - Math.min(currently.getNearestStormDistance(), 20.0) / 20.0, 0.2));
      } else {
        // No nearest storm distance available. Use the icon and the average of speed/intensity
        // to guess whether there might be a thunderstorm
        forecast.mStorminess =
            Math.min(1.0,
                forecast.mStorminess / 2.0
                    + (currently.getIcon() == null || !currently.getIcon().contains("storm") ? 0.2 :
                      Math.min(1.0, 1.0 + (forecast.mWindSpeed + forecast.mRainIntensity + forecast.mSnowIntensity) / 3.0))
                          / 2.0);
      }
    }

    // ### FOG ###
    if(currently.getIcon() != null && currently.getIcon().contains("fog")) {
      forecast.mFogDensity = 0.2;
    }

    double tempDewDiff = MathUtils.diff(currently.getTemperature(), currently.getDewPoint());

    // Fog when the temperature is close to the dew point with low visibility and high humidity
    if(forecast.mFogDensity > 0.0 || (tempDewDiff <= 4.0 &&
        currently.getVisibility() <= 4.0 && currently.getHumidity() >= 0.5)) {
      forecast.mFogEffective = true;
      // Closeness of temperature to dew point sets the density, doubled at most by the icon's 0.2;
      // e.g. a difference of 2 with a fog icon gives 0.5 * 1.2 = 0.6, and 4 or more gives 0.
      forecast.mFogDensity =
          Math.min(1.0, (Math.max(0.0, 4.0 - tempDewDiff) / 4.0) * (1.0 + forecast.mFogDensity));
    }

    return forecast;
  }

  /**
   * Parses the whole stream and always closes the reader, even when parsing fails.
   */
  public WeatherData read(boolean includeForecast) {
    InputStreamReader isr = new InputStreamReader(input);

    try {
      Forecast forecast = parser.fromJson(isr, Forecast.class);

      // Log all the weather-related information we can get
      if(forecast.getCurrently() != null) {
        Log.v("DarkSkyJSONReader", "currently icon: " + forecast.getCurrently().getIcon());
        Log.v("DarkSkyJSONReader", "currently n. storm distance: " + forecast.getCurrently().getNearestStormDistance());
        Log.v("DarkSkyJSONReader", "currently n. storm bearing: " + forecast.getCurrently().getNearestStormBearing());
      }

      if(forecast.getHourly() != null) {
        Log.v("DarkSkyJSONReader", "hourly icon: " + forecast.getHourly().getIcon());
        int i = 0;
        for(DataPoint pt : forecast.getHourly().getData()) {
          Log.v("DarkSkyJSONReader", "hourly icon (" + i++ + "): " + pt.getIcon());
          Log.v("DarkSkyJSONReader", "hourly n. storm distance: " + pt.getNearestStormDistance());
          Log.v("DarkSkyJSONReader", "hourly n. storm bearing: " + pt.getNearestStormBearing());
          // Logging stops after the first 12 hourly points.
          if(i >= 12)
            break;
        }
      }

      if(forecast.getDaily() != null) {
        Log.v("DarkSkyJSONReader", "daily icon: " + forecast.getDaily().getIcon());
        int i = 0;
        for(DataPoint pt : forecast.getDaily().getData()) {
          Log.v("DarkSkyJSONReader", "daily icon (" + i++ + "): " + pt.getIcon());
          Log.v("DarkSkyJSONReader", "hourly n. storm distance: " + pt.getNearestStormDistance());
          Log.v("DarkSkyJSONReader", "hourly n. storm bearing: " + pt.getNearestStormBearing());
          if(i >= 1)
            break;
        }
      }

      // - if "currently" is clear, keep looking for a non-clear data point in the forecast
      // - this check is skipped entirely if we don't want the forecast
      // - otherwise fall back to the earliest data point found
      WeatherData finalData = new WeatherData();

      DataPoint dataPoint = forecast.getCurrently();
      FCType type = null;

      if(dataPoint != null) {
        // Without a forecast request the current point is used as it is; with one, a clear current
        // point only becomes the fallback.
        if(!includeForecast || (includeForecast && !StringUtils.contains(dataPoint.getIcon(), "clear"))) {
          return populateWeatherData(dataPoint, finalData);
        } else {
          type = FCType.CURRENTLY;
        }
      }

      if(forecast.getHourly() != null) {
        int skip = 0;
        for(DataPoint pt : forecast.getHourly().getData()) {
          // Returns the first non-clear hourly point; a clear one becomes the fallback only if
          // there is no current point.
          if(!includeForecast || (includeForecast && !StringUtils.contains(pt.getIcon(), "clear"))) {
            return populateWeatherData(pt, finalData);
          } else if(dataPoint == null) {
            dataPoint = pt;
            type = FCType.HOURLY;
          }
          // Limit our search for "relevant" data points to the next 12 hourly entries
          if (++skip == 12)
            break;
        }
      }

      // Only the first daily point is looked at.
      if(forecast.getDaily() != null && !forecast.getDaily().getData().isEmpty()) {
        DataPoint pt = forecast.getDaily().getData().get(0);
        if(!includeForecast || (includeForecast && !StringUtils.contains(pt.getIcon(), "clear"))) {
          return populateWeatherData(pt, finalData);
        } else if(dataPoint == null) {
          dataPoint = pt;
          type = FCType.DAILY;
        }
      }

      // Every point was clear, so the earliest fallback found is used.
      return populateWeatherData(dataPoint, finalData);
    } finally {
      try {
        isr.close();
      } catch(IOException ignored) {
      }
    }
  }
}
