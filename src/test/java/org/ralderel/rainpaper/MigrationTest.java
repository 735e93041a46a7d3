/*
 * Checks that starting the application over preferences left by an older install at version 170
 * upgrades them. The test covers the stored version, the background source recorded by class name,
 * the weather source, and the short-keyed JSON of the weather data and the Reddit history. The old
 * values are written with commit, then initialize runs over them. Everything is read back through
 * the same stores and parsers the app uses.
 */
package org.ralderel.rainpaper;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.ralderel.rainpaper.backgrounds.BackgroundStorage;
import org.ralderel.rainpaper.weather.WeatherData;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MigrationTest {
    @Test
    public void laterStartMigratesAnOlderInstall() {
        RainpaperApplication app = (RainpaperApplication) RuntimeEnvironment.getApplication();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // commit rather than apply, so the old values are on disk before initialize reads them.
        prefs.edit()
                .putInt("version", 170)
                .putString("background_metadata",
                        "{\"source\":\"org.ralderel.rainpaper.reddit.RedditFetchService\",\"user\":{\"k\":1}}")
                .putString("weather_data",
                        "{\"a\":0.5,\"b\":0.25,\"c\":0.0,\"d\":0.1,\"e\":0.3,\"f\":true,\"g\":-16777216,\"h\":0.2}")
                .putString("weather_source", "1")
                .commit();
        // The history JSON uses single-letter keys. The asserts below expect "a" to become
        // last_image_title, "d" recently_visited, "f" domain and "g" direct_image_url.
        app.getSharedPreferences("Reddit", Context.MODE_PRIVATE).edit()
                .putString("history", "{\"a\":\"Title\",\"b\":\"https://www.reddit.com/r/x/1\",\"c\":5,"
                        + "\"d\":{\"EarthPorn\":[{\"a\":\"p1\",\"b\":\"bad\",\"c\":\"https://www.reddit.com/p1\","
                        + "\"d\":\"https://imgur.com/p1\",\"e\":\"Lake\",\"f\":\"imgur.com\","
                        + "\"g\":\"https://i.imgur.com/p1.jpg\"}]}}")
                .commit();

        // Runs the start-up path again over the older values, as a later start of an upgraded
        // install would.
        app.initialize();

        assertEquals(225, prefs.getInt("version", 0));
        BackgroundStorage storage = new BackgroundStorage(app);
        // The source named by class name in background_metadata is expected as id 3, both as the
        // active source and inside the stored metadata.
        assertEquals(3, storage.getBackgroundSourceId());
        assertEquals(3, storage.getBackgroundMetadata().getSourceId());

        // Reading back 0.5 and 0.2 shows that the old keys "a" and "h" were carried over to chance
        // of rain and wind speed.
        WeatherData weather = WeatherData.fromPreference(prefs, "weather_data");
        assertEquals(0.5, weather.mChanceOfRain, 0);
        assertEquals(0.2, weather.mWindSpeed, 0);
        // The weather source string "1" is expected to be rewritten as "3" by the same migration.
        assertEquals("3", prefs.getString("weather_source", null));

        JsonObject history = JsonParser.parseString(app.getSharedPreferences("Reddit", Context.MODE_PRIVATE)
                .getString("history", "")).getAsJsonObject();
        assertEquals("Title", history.get("last_image_title").getAsString());
        JsonObject link = history.getAsJsonObject("recently_visited").getAsJsonArray("EarthPorn")
                .get(0).getAsJsonObject();
        assertEquals("imgur.com", link.get("domain").getAsString());
        assertEquals("https://i.imgur.com/p1.jpg", link.get("direct_image_url").getAsString());
    }
}
