/*
 * Parses a DWML weather XML stream into a single WeatherData, using one pull parser that is walked
 * top-down by nested read methods. Each data block first registers its time layouts (layout key to
 * list of start times), and later parameter elements look their times up by key, so a layout must
 * appear before the parameters that reference it. Precipitation probabilities are collected per
 * time across all blocks, while weather conditions are collected per block type. At the end, a
 * "current" block with real precipitation wins outright; otherwise every block's conditions are
 * merged into one result.
 */
package org.ralderel.rainpaper.weather.nws;

import android.util.Log;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.ralderel.rainpaper.utils.ISO8601;
import org.ralderel.rainpaper.utils.TimeUtils;
import org.ralderel.rainpaper.weather.WeatherCondition;
import org.ralderel.rainpaper.weather.WeatherData;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class DwmlReader {
    private final XmlPullParser mParser = Xml.newPullParser();
    /**
     * Layout key to start times, index-aligned with the value elements that reference the layout;
     * it is rebuilt for each data block.
     */
    private final HashMap<String, List<Date>> mTimeLayouts;
    /* Keyed by the "type" attribute of the data block */
    private final HashMap<String, List<WeatherCondition>> mStates;

    /**
     * Time point to precipitation probability in the 0..1 range; a later value for the same Date
     * overwrites an earlier one.
     */
    private final HashMap<Date, Double> mPrecipitationProbabilities;

    DwmlReader(InputStream in) throws XmlPullParserException {
        mTimeLayouts = new HashMap<>();
        mStates = new HashMap<>();
        mPrecipitationProbabilities = new HashMap<>();

        /* Initialize parser */
        mParser.setInput(in, null);
        // With namespace processing off, prefixed attributes such as "xsi:nil" are looked up by
        // their literal qualified name.
        mParser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
    }

    /**
     * Maps an NWS intensity word to a 0..1 scalar; a null, empty or unrecognised word falls back
     * to a neutral 0.5.
     */
    private double intensityToScalar(String scalar) {
        /* intensity can be:
         * none, very light, light, moderate, heavy */
        if (scalar == null || scalar.isEmpty())
            return 0.5;

        return switch (scalar) {
            case "very light" -> 0.3;
            case "light" -> 0.4;
            case "moderate" -> 0.7;
            case "heavy" -> 1.0;
            case "none" -> 0.0;
            default -> 0.5;
        };
    }

    private WeatherData readDWML() throws IOException, XmlPullParserException {
        // The parser must already be on the root start tag; read() positions it there with
        // nextTag().
        mParser.require(XmlPullParser.START_TAG, null, "dwml");

        while (mParser.next() != XmlPullParser.END_TAG) {
            if (mParser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String name = mParser.getName();
            if (name.equals("data"))
                readData();
            else
                skip();
        }

        List<WeatherCondition> conditions = new ArrayList<>();
        for (Map.Entry<String, List<WeatherCondition>> entry : mStates.entrySet()) {
            List<WeatherCondition> l = entry.getValue();
            if (l.isEmpty())
                continue;

            // HashMap iteration order is unspecified, so conditions merged from blocks visited
            // before a qualifying "current" block are simply dropped when it returns early.
            if (entry.getKey().toLowerCase().contains("current")) {
                WeatherData d = WeatherData.constructFromConditions(l, mPrecipitationProbabilities);
                // A current block wins only if it shows rain with both chance and intensity above
                // 0.05, or snow intensity above 0.05; otherwise its conditions still join the
                // merged forecast.
                if ((d.mChanceOfRain > 0.05 && d.mRainIntensity > 0.05) || d.mSnowIntensity > 0.05)
                    return d;
            }
            conditions.addAll(l);
        }
        return WeatherData.constructFromConditions(conditions, mPrecipitationProbabilities);
    }

    private void readData() throws IOException, XmlPullParserException {
        // The block type becomes the mStates key and also decides the time window used in
        // readWeather.
        String type = mParser.getAttributeValue(null, "type");
        if (type == null || type.isEmpty()) {
            type = "forecast";
        }

        /* Time layouts are only valid within their own data block. */
        mTimeLayouts.clear();

        while (mParser.next() != XmlPullParser.END_TAG) {
            if (mParser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String name = mParser.getName();
            if (name.equals("parameters"))
                readParameters(type);
            else if (name.equals("time-layout"))
                readTimeLayout();
            else
                skip();
        }
    }

    private void readParameters(String key) throws IOException, XmlPullParserException {
        while (mParser.next() != XmlPullParser.END_TAG) {
            if (mParser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String name = mParser.getName();
            if (name.equals("probability-of-precipitation"))
                readProbabilityOfPrecipitation();
            else if (name.equals("weather")) {
                // The short window applies only when the type contains "current" and not
                // "forecast"; e.g. "current observations" gives false, while "forecast" or a
                // missing type gives true.
                List<WeatherCondition> list = readWeather(key.contains("forecast") || !key.contains("current"));
                // A second weather element in the same block replaces the first list rather than
                // appending to it.
                mStates.put(key, list);
            }
            else
                skip();
        }
    }

    private void readProbabilityOfPrecipitation() throws IOException, XmlPullParserException {
        // Position of the value within the element, used as the index into the layout's time list.
        int id = 0;
        String layoutKey = mParser.getAttributeValue(null, "time-layout");
        List<Date> times = mTimeLayouts.get(layoutKey);

        while (mParser.next() != XmlPullParser.END_TAG) {
            if (mParser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String name = mParser.getName();
            if (name.equals("value")) {
                // Values are stored only when the layout is known and the value is not marked nil;
                // nil values are skipped without reading their text.
                if (times != null && !Boolean.parseBoolean(mParser.getAttributeValue(null, "xsi:nil"))) {
                    Date d = times.get(id);
                    String value = readText();

                    try {
                        // DWML gives percentages; likelihoods are 0..1.
                        double probability = Double.parseDouble(value) / 100.0;
                        // For example the text "30" becomes 0.3 for that layout time.
                        mPrecipitationProbabilities.put(d, probability);
                    } catch (Exception e) {
                        Log.w("DwmlReader", "Failed to parse probability value (time=" + d + ")");
                    }
                }
                else
                    skip();
                // Incremented for nil and stored values alike so later values stay aligned with
                // their times.
                id++;
            } else {
                skip();
            }
        }
    }

    /**
     * Returns "" when the element has no text; when text is present, nextTag() leaves the parser
     * on the element's end tag so the caller's loop continues correctly.
     */
    private String readText() throws IOException, XmlPullParserException {
        String result= "";
        if (mParser.next() == XmlPullParser.TEXT) {
            result = mParser.getText();
            mParser.nextTag();
        }
        return result;
    }

    private void readTimeLayout() throws IOException, XmlPullParserException {
        // Start times in document order; their index is what values are matched against.
        List<Date> times = new ArrayList<>(24);
        String key = null;

        while (mParser.next() != XmlPullParser.END_TAG) {
            if (mParser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String name = mParser.getName();
            if (name.equals("layout-key")) {
                key = readText();
            } else if (name.equals("start-valid-time")) {
                try {
                    times.add(ISO8601.toCalendar(readText()).getTime());
                } catch (Exception e) {
                    // Substituting the current time keeps the list length, and so the index
                    // alignment, intact when one timestamp fails to parse.
                    times.add(new Date());
                    e.printStackTrace();
                }
            } else {
                skip();
            }
        }

        // A layout without a layout-key cannot be referenced, so it is discarded.
        if (key != null)
            mTimeLayouts.put(key, times);
    }

    /**
     * Keeps only conditions whose time lies strictly after midnight today and strictly before the
     * window end: three days ahead for forecasts, tomorrow's midnight otherwise.
     */
    private List<WeatherCondition> readWeather(boolean isForecast) throws IOException, XmlPullParserException {
        String key = mParser.getAttributeValue(null, "time-layout");
        List<Date> points = mTimeLayouts.get(key);

        // Without times no condition can be dated, so the whole weather element is left unread and
        // the caller's loop skips past its children.
        if (points == null || points.isEmpty()) {
            Log.w("DwmlReader", "Attempt to read weather data when layout contains no time points!");
            return new ArrayList<>();
        }

        Date now = TimeUtils.getTodayWithoutTime();
        Date tomorrow = (isForecast) ? TimeUtils.getDaysAfter(now, 3)
                : TimeUtils.getTomorrow(now);
        int id = 0;

        ArrayList<WeatherCondition> result = new ArrayList<>();

        while (mParser.next() != XmlPullParser.END_TAG) {
            if (mParser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String name = mParser.getName();
            if (name.equals("weather-conditions")) {
                // Indices past the end of the layout reuse its last time; e.g. with three times,
                // the fifth weather-conditions element gets the third.
                Date time = points.get(Math.min(id, points.size() - 1));

                if (time.after(now) && time.before(tomorrow))
                    result.addAll(readWeatherConditions(time));
                else
                    skip();
                id++;
            } else {
                skip();
            }
        }

        return result;
    }

    /**
     * Builds one condition from a value element's attributes and always consumes the element
     * through skip(); it returns null when no weather-type is given.
     */
    private WeatherCondition readWeatherConditionValue(Date time) throws IOException, XmlPullParserException {
        String weatherType = mParser.getAttributeValue(null, "weather-type");
        if (weatherType == null || weatherType.isEmpty()) {
            skip();
            return null;
        }

        String intensity = mParser.getAttributeValue(null, "intensity");
        WeatherCondition condition = new WeatherCondition();

        condition.mTime = time;

        /* mType: 1 = rain, 4 = fog, 5 = snow */
        switch (weatherType) {
            case "drizzle", "freezing drizzle" -> {
                condition.mType = 1;
                // Cubing damps drizzle: "light" gives 0.4³ = 0.064 and "moderate" 0.343, while
                // "heavy" stays 1.0.
                condition.mIntensity = Math.pow(intensityToScalar(intensity), 3);
            }
            case "rain" -> {
                condition.mType = 1;
                condition.mIntensity = intensityToScalar(intensity);
            }
            case "freezing rain" -> {
                // Only the type is set here, so the intensity keeps whatever WeatherCondition
                // starts with.
                condition.mType = 1;
            }
            case "rain shower", "rain showers" -> {
                condition.mType = 1;
                condition.mCoverage = 0.3;
                condition.mIntensity = intensityToScalar(intensity);
            }
            case "snow shower", "snow showers" -> {
                condition.mType = 5;
                condition.mCoverage = 0.3;
                condition.mIntensity = intensityToScalar(intensity);
            }
            case "thunderstorms" -> {
                // Storminess is the only field set, so the type and intensity keep their initial
                // values.
                condition.mStorminess = 0.75;
            }
            case "snow", "blowing snow" -> {
                condition.mType = 5;
                condition.mIntensity = intensityToScalar(intensity);
            }
            case "haze", "fog", "freezing fog", "ice fog" -> {
                condition.mType = 4;
            }
        }

        skip();
        return condition;
    }

    private List<WeatherCondition> readWeatherConditions(Date time) throws IOException, XmlPullParserException {
        String summaryName = mParser.getAttributeValue(null, "weather-summary");
        // A summary attribute replaces per-value parsing; skip() then discards any children so the
        // parser ends on this element's end tag.
        if (summaryName != null) {
            List<WeatherCondition> conditionList = WeatherCondition.parseNWSSummary(summaryName, time);
            skip();
            return conditionList;
        }

        ArrayList<WeatherCondition> conditionList = new ArrayList<>();
        while (mParser.next() != XmlPullParser.END_TAG) {
            if (mParser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String name = mParser.getName();
            if (name.equals("value")) {
                WeatherCondition condition = readWeatherConditionValue(time);
                if (condition != null)
                    conditionList.add(condition);
            } else {
                skip();
            }
        }
        return conditionList;
    }

    /**
     * Consumes the current element and all its descendants, leaving the parser on its matching end
     * tag; calling it when not on a start tag throws IllegalStateException.
     */
    private void skip() throws IOException, XmlPullParserException {
        if (mParser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        int depth = 1;
        while (depth != 0) {
            switch (mParser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }

    /**
     * Entry point; call it once per reader, since the parser and collected maps are not reset
     * between calls.
     */
    public WeatherData read() throws IOException, XmlPullParserException {
        mParser.nextTag();
        return readDWML();
    }
}
