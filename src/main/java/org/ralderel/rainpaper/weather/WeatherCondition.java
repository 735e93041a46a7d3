package org.ralderel.rainpaper.weather;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class represents the condition of the weather. All values are normalized from 0.0 to 1.0.
 */
public class WeatherCondition {

    // time at which this condition predominates
    public Date mTime;

    // type of weather condition
    /*
    clear/not specified - 0
    rain                - 1
    cloud               - 3
    fog/mist            - 4
    snow                - 5
     */
    public int mType;

    // likelihood that this event occurs
    public double mLikelihood;

    // coverage of this event over the predominant event (usually applies to clouds)
    public double mCoverage;

    // intensity of the weather event
    public double mIntensity;

    // additional fog (additive)
    public double mAdditionalFog;

    // normalized storminess
    public double mStorminess;

    // normalized wind speed
    public double mWindSpeed;

    /**
     * Coverage and intensity default to 1.0, so a condition with no matching keywords counts as
     * full strength.
     */
    public WeatherCondition() {
        mTime = null;
        mType = 0;
        mLikelihood = 0.0;
        mCoverage = 1.0;
        mIntensity = 1.0;
        mAdditionalFog = 0.0;
        mStorminess = 0.0;
        mWindSpeed = 0.0;
    }

    /**
     * Parses a list of WeatherConditions from a summary provided by the National Weather Service.
     * @param summary summary to parse
     * @param approximateTime time this condition occurs or begins to occur
     * @return list of weather conditions
     */
    public static List<WeatherCondition> parseNWSSummary(String summary, Date approximateTime) {
        // Splitting on "then" or a period produces one condition per forecast phrase, all stamped
        // with the same time.
        String lowerSummary = summary.toLowerCase();
        String[] tokens = lowerSummary.split("(then)|(\\.)");

        List<WeatherCondition> weatherConditions = new ArrayList<>();
        for (String token : tokens) {
            WeatherCondition weatherCondition = new WeatherCondition();
            weatherCondition.mTime = approximateTime;

            // parse type
            if (token.contains("sunny") || token.contains("clear")) {
                weatherCondition.mType = 0;
            } else if (token.contains("rain/snow") || token.contains("wintry")) {
                // A mixed forecast is randomly resolved as rain or snow with equal odds, so
                // identical input can parse differently.
                double rn = Math.random();
                if (rn <= 0.5) {
                    weatherCondition.mType = 1;
                } else {
                    weatherCondition.mType = 5;
                }
            } else if (token.contains("snow") || token.contains("flurries")) {
                weatherCondition.mType = 5;
            } else if (token.contains("sprinkles") || token.contains("rain") || token.contains("shower")) {
                weatherCondition.mType = 1;
            } else if (token.contains("fog") || token.contains("mist") || token.contains("haze")) {
                weatherCondition.mType = 4;
            } else if (token.contains("cloudy") || token.contains("overcast")) {
                weatherCondition.mType = 3;
            }

            // fog cuts vision a little bit regardless
            if (weatherCondition.mType != 4 && (token.contains("fog") || token.contains("mist"))) {
                weatherCondition.mAdditionalFog = 0.25;
            }

            // parse coverage
            if (token.contains("partly") || token.contains("scattered") || token.contains("area")) {
                weatherCondition.mCoverage = 0.3;
            } else if (token.contains("mostly")) {
                weatherCondition.mCoverage = 0.7;
            } else if (token.contains("isolate") || token.contains("flurries")) {
                weatherCondition.mCoverage = 0.15;
            } else {
                weatherCondition.mCoverage = 1.0;
            }

            // parse likelihood
            if (token.contains("slight chance")) {
                weatherCondition.mLikelihood = 0.1;
            } else if (token.contains("high chance")) {
                weatherCondition.mLikelihood = 0.8;
            } else if (token.contains("chance")) {
                weatherCondition.mLikelihood = 0.5;
            } else if (token.contains("likely")) {
                weatherCondition.mLikelihood = 0.8;
            } else {
                weatherCondition.mLikelihood = 1.0;
            }

            // parse intensity
            if (token.contains("lt") || token.contains("light") || token.contains("sprinkles")) {
                weatherCondition.mIntensity = 0.3;
            } else if (token.contains("heavy")) {
                weatherCondition.mIntensity = 0.8;
            } else if (token.contains("severe")) {
                weatherCondition.mIntensity = 0.9;
            } else {
                weatherCondition.mIntensity = 0.5;
            }

            // parse wind speed
            if (token.contains("breezy")) {
                weatherCondition.mWindSpeed = 0.25;
            } else if (token.contains("breeze")) {
                // mIntensity is always at least 0.3 here, so the 0.2 fallback is never reached.
                weatherCondition.mWindSpeed = weatherCondition.mIntensity > 0.0 ? weatherCondition.mIntensity : 0.2;
            } else if (token.contains("blustery")) {
                weatherCondition.mWindSpeed = 0.6;
            }

            // parse storminess
            if (token.contains("t-storms") || token.contains("thunderstorm")) {
                // Storminess inherits the token's intensity; the 0.8 fallback is likewise
                // unreachable.
                weatherCondition.mStorminess = weatherCondition.mIntensity > 0.0 ? weatherCondition.mIntensity : 0.8;
            }

            weatherConditions.add(weatherCondition);
        }

        return weatherConditions;
    }

    /**
     * Returns the value whose key is closest to mTime, but only within 999999 ms (about 16.7
     * minutes). It returns 0.0 if mTime is null, the map is empty, or nothing falls within range.
     */
    public double findSuitableLikelihood(HashMap<Date, Double> likelihoodMap) {
        if (mTime == null) {
            return 0.0;
        }

        long minSpan = 999999;
        double minValue = 0.0;

        for (Map.Entry<Date, Double> entry : likelihoodMap.entrySet()) {
            long span = Math.abs(entry.getKey().getTime() - mTime.getTime());
            if (span < minSpan) {
                minSpan = span;
                minValue = entry.getValue();
            }
        }

        return minValue;
    }
}
