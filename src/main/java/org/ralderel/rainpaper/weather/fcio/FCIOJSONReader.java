/*
 * Turns a forecast JSON stream into WeatherData values scaled to 0..1. read parses the whole
 * stream with Gson, logs a few icons and storm fields, then picks one DataPoint and passes it to
 * populateWeatherData. populateWeatherData fills wind, rain, snow, storminess, chance of rain and
 * fog. The stream given to the constructor is read once and closed by read.
 */
package org.ralderel.rainpaper.weather.fcio;

import android.util.Log;

import com.google.gson.Gson;

import org.apache.commons.lang3.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.ralderel.rainpaper.utils.MathUtils;
import org.ralderel.rainpaper.weather.WeatherData;
import org.ralderel.rainpaper.weather.fcio.json.DataPoint;
import org.ralderel.rainpaper.weather.fcio.json.Forecast;

public class FCIOJSONReader {
	public FCIOJSONReader(InputStream input) {
		this.input = input;
	}
		
	/**
	 * Fills weatherData in place, creating one when it is null, and returns it; the point must not
	 * be null. Precipitation is clamped to 0.4 and scaled, so an intensity of 0.1 gives 0.25.
	 */
	public WeatherData populateWeatherData(DataPoint second, WeatherData weatherData) {
		if(weatherData == null)
			weatherData = new WeatherData();
			
		// clamp wind speed to 50 and scale to 0..1
		weatherData.mWindSpeed = Math.min(second.getWindSpeed(), 50) / 50;
		
		// Only the first matching type is applied, checked in the order snow, sleet, rain, hail;
		// any other type leaves rain and snow as they were. Sleet splits its share: intensity 0.2
		// gives 0.5, halved to 0.25 for both rain and snow.
		if(second.getPrecipIntensity() > 0) {
			if(second.getPrecipType().contains("snow"))
				weatherData.mSnowIntensity = Math.min(second.getPrecipIntensity(), 0.4) / 0.4;
			else if(second.getPrecipType().contains("sleet")) {
				weatherData.mRainIntensity = Math.min(second.getPrecipIntensity(), 0.4) / 0.4 / 2;
				weatherData.mSnowIntensity = weatherData.mRainIntensity;
			} else if(second.getPrecipType().contains("rain")) {
				weatherData.mRainIntensity = Math.min(second.getPrecipIntensity(), 0.4) / 0.4;
			} else if(second.getPrecipType().contains("hail")) {
				// Hail counts as rain and seeds storminess at half of it; intensity 0.4 or more
				// gives rain 1 and storminess 0.5, which the storm formula below halves and builds
				// on.
				weatherData.mRainIntensity = Math.min(second.getPrecipIntensity(), 0.4) / 0.4;
				weatherData.mStorminess = weatherData.mRainIntensity / 2;
			}
		}
		
		weatherData.mChanceOfRain = second.getPrecipProbability();

		// Storminess is recomputed only for wind above half scale or combined rain and snow above
		// 0.5. Half of any earlier storminess is always added, and the total is capped at 1.
		if((weatherData.mWindSpeed > 0.5) || (weatherData.mSnowIntensity + weatherData.mRainIntensity > 0.5)) {
			// With a storm distance, nearness adds at least 0.2: a distance of 5 adds 1 - 5/20 =
			// 0.75, and 20 or more adds the 0.2 floor. With NaN the icon decides: a storm icon
			// adds half of min(1, 1 + sum/3), which is 0.5 when wind, rain and snow sum to zero or
			// more; any other icon adds 0.1.
			if(!Double.isNaN(second.getNearestStormDistance()))
				weatherData.mStorminess = Math.min(1, (weatherData.mStorminess / 2) +
						Math.max(1 - Math.min(second.getNearestStormDistance(), 20)/20, 0.2));
			else
				weatherData.mStorminess = Math.min(1, (weatherData.mStorminess / 2) +
					(second.getIcon() != null && second.getIcon().contains("storm") ?
							Math.min(1, 1 + (weatherData.mWindSpeed + weatherData.mRainIntensity + weatherData.mSnowIntensity) / 3) : 0.2) / 2);

		}
		
		if(second.getIcon() != null && second.getIcon().contains("fog"))
			weatherData.mFogDensity = 0.2;
		// A fog icon, or vis and visibility both at most 4 with humidity at least 0.5, turns fog
		// on.
		double vis = MathUtils.diff(second.getTemperature(), second.getDewPoint());
		if( (weatherData.mFogDensity > 0.0) ||
				( (vis <= 4) && (second.getVisibility() <= 4) && (second.getHumidity() >= 0.5) ) ) {
			weatherData.mFogEffective = true;
			// Density falls as the gap grows: a gap of 1 with no fog icon gives 0.75, and with the
			// icon (0.2) gives 0.9, capped at 1; a gap of 4 or more gives 0.
			weatherData.mFogDensity = Math.min(1.0, (Math.max(0, 4 - vis) / 4) * (1.0 + weatherData.mFogDensity));
		}
		
		return weatherData;
	}
	
	enum FCType {
		CURRENTLY,
		MINUTELY,
		HOURLY,
		DAILY
	}
	
	/**
	 * Searches currently, then up to twelve hourly points, then the first daily point. With
	 * getSurroundingForecast false the first point found is used. Otherwise the first whose icon
	 * lacks "clear" is used; StringUtils.contains is null-safe, so a point with no icon counts as
	 * not clear. Gson parse errors propagate.
	 */
	public WeatherData read(boolean getSurroundingForecast) {
		WeatherData targetData = null;
		InputStreamReader input = new InputStreamReader(this.input);
		try {
			Forecast forecast = parser.fromJson(input, Forecast.class);
			
			if(forecast.getCurrently() != null) {
				Log.v("FCIOJSONReader", "currently icon: " + forecast.getCurrently().getIcon());
				Log.v("FCIOJSONReader", "currently n. storm distance: " + forecast.getCurrently().getNearestStormDistance());
				Log.v("FCIOJSONReader", "currently n. storm bearing: " + forecast.getCurrently().getNearestStormBearing());
			}
			
			if(forecast.getHourly() != null) {
				Log.v("FCIOJSONReader", "hourly icon: " + forecast.getHourly().getIcon());
				int idx = 0;
				for(DataPoint point : forecast.getHourly().getData()) {
					Log.v("FCIOJSONReader", "hourly icon (" + idx + "): " + point.getIcon());
					Log.v("FCIOJSONReader", "hourly n. storm distance: " + point.getNearestStormDistance());
					Log.v("FCIOJSONReader", "hourly n. storm bearing: " + point.getNearestStormBearing());
					idx++;
					if(idx >= 12)
						break;
				}
			}
			
			if(forecast.getDaily() != null) {
				Log.v("FCIOJSONReader", "daily icon: " + forecast.getDaily().getIcon());
				int idx = 0;
				for(DataPoint point : forecast.getDaily().getData()) {
					Log.v("FCIOJSONReader", "daily icon (" + idx + "): " + point.getIcon());
					Log.v("FCIOJSONReader", "hourly n. storm distance: " + point.getNearestStormDistance());
					Log.v("FCIOJSONReader", "hourly n. storm bearing: " + point.getNearestStormBearing());
					idx++;
					if(idx >= 1)
						break;
				}
			}
			
			FCType fcType = null;
			WeatherData weatherData = new WeatherData();
			DataPoint closestGood = null;
			DataPoint currentPoint = forecast.getCurrently();
			//We start with the currently point all the time
			if(currentPoint != null) {
				if(!getSurroundingForecast || (getSurroundingForecast && !StringUtils.contains(currentPoint.getIcon(), "clear"))) {
					targetData = populateWeatherData(currentPoint, weatherData);
					return targetData;
				}
				if(closestGood == null) {
					closestGood = currentPoint;
					fcType = FCType.CURRENTLY;
				}
			}
			
			if(forecast.getHourly() != null) {
				int pointCounter = 0;
				for(DataPoint point : forecast.getHourly().getData()) {
					if(!getSurroundingForecast || (getSurroundingForecast && !StringUtils.contains(point.getIcon(), "clear"))) {
						targetData = populateWeatherData(point, weatherData);
						return targetData;
					}
					if(closestGood == null) {
						closestGood = point;
						fcType = FCType.HOURLY;
					}
							
					pointCounter++;
					if(pointCounter >= 12)
						break;
				}
			}
			
			if(forecast.getDaily() != null && !forecast.getDaily().getData().isEmpty()) {
				DataPoint point = forecast.getDaily().getData().get(0);
				if(!getSurroundingForecast || (getSurroundingForecast && !StringUtils.contains(point.getIcon(), "clear"))) {
					targetData = populateWeatherData(point, weatherData);
					return targetData;
				}
				if(closestGood == null) {
					closestGood = point;
					fcType = FCType.DAILY;
				}
			}
			// only clear skies ahead: use the earliest point seen
			targetData = populateWeatherData(closestGood, weatherData);
			return targetData;
		} finally {
			// Close failures are ignored so they do not replace the returned value or an exception
			// already thrown.
			try {
				input.close();
			} catch (IOException e) { }
		}
	}

	protected final InputStream input;
	protected final Gson parser = new Gson();
}
