/*
 * Sets up process-wide state at app start. onCreate initializes RainpaperServer and
 * BackgroundSourceManager, then initialize creates notification channels and either writes
 * first-run defaults or runs Migration. Last, it listens for network changes: through two network
 * callbacks on API 21 and up, otherwise through ConnectivityChangeReceiver registered for the
 * connectivity broadcast. The has_default_values flag separates a fresh install from an upgrade.
 */
package org.ralderel.rainpaper;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Build;

import androidx.multidex.MultiDexApplication;
import androidx.preference.PreferenceManager;

import org.ralderel.rainpaper.api.RainpaperServer;
import org.ralderel.rainpaper.backgrounds.BackgroundSourceManager;
import org.ralderel.rainpaper.backgrounds.BackgroundStorage;
import org.ralderel.rainpaper.backgrounds.RefreshNetworkCallback;
import org.ralderel.rainpaper.utils.TimeUtils;
import org.ralderel.rainpaper.weather.Presets;
import org.ralderel.rainpaper.weather.WeatherData;
import org.ralderel.rainpaper.weather.WeatherSyncNetworkCallback;

public class RainpaperApplication extends MultiDexApplication {
    @TargetApi(Build.VERSION_CODES.O)
    private void createNotificationChannels() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            return;
        }

        // Creates two low-importance channels, one for backgrounds and one for weather sync.
        // Creating a channel whose id already exists leaves the user's settings for it in place,
        // so this can run on every start.
        NotificationChannel channel = new NotificationChannel(
                "org.ralderel.rainpaper.Backgrounds",
                getString(R.string.backgrounds_channel_title),
                NotificationManager.IMPORTANCE_LOW
        );
        notificationManager.createNotificationChannel(channel);

        channel = new NotificationChannel(
                "org.ralderel.rainpaper.Weather",
                getString(R.string.weather_sync_channel_title),
                NotificationManager.IMPORTANCE_LOW
        );
        notificationManager.createNotificationChannel(channel);
    }

    private void setDefaultPreferences(SharedPreferences sp) {
        // With false, the XML defaults are applied only if this has not been done before. The
        // Reddit call passes true, so its XML is read again each time, though existing values are
        // not overwritten in either case.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
        PreferenceManager.setDefaultValues(this, "Reddit", Context.MODE_PRIVATE, R.xml.reddit_default_preferences, true);

        SharedPreferences redditPreferences = getSharedPreferences("Reddit", Context.MODE_PRIVATE);
        // Written after the XML defaults, so this 24-hour interval replaces any refresh_interval
        // they supplied.
        redditPreferences.edit()
                .putLong("refresh_interval", TimeUtils.hoursToMilliseconds(24))
                .apply();

        // Starts from the rain preset with fog density changed to 0.2, saved under weather_data,
        // the key Migration also reads.
        WeatherData data = Presets.getRainPreset();
        data.mFogDensity = 0.2;
        data.saveToPreference(sp, "weather_data");

        new BackgroundStorage(this).setBackgroundSource(0, null);
        new BackgroundStorage(this).setBackgroundSource(3, null);

        // Sets version to the same 225 that Migration writes, so later starts run no migration
        // step. has_default_values sends every later initialize call down the migration branch.
        sp.edit()
                .putBoolean("has_default_values", true)
                .putInt("version", 225)
                .putBoolean("parallax", false)
                .putFloat("dim_amount", 0f)
                .putFloat("rain_scale", 0.5f)
                .putLong("weather_refresh_interval", TimeUtils.minutesToMilliseconds(15))
                .putString("preset", "rain")
                .apply();
    }

    public void initialize() {
        // Notification channels exist only from API 26, which matches the @TargetApi on
        // createNotificationChannels.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannels();
        }

        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        if (defaultSharedPreferences.getBoolean("has_default_values", false)) {
            Migration.migrate(this);
        } else {
            setDefaultPreferences(defaultSharedPreferences);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        RainpaperServer.initialize(this);
        BackgroundSourceManager.initialize(this);

        // Runs before the network listeners below are set up, so defaults or migrated settings
        // exist before any connectivity-driven refresh or sync is requested.
        initialize();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            RefreshNetworkCallback.initialize(this);
            WeatherSyncNetworkCallback.initialize(this);
        } else {
            registerReceiver(new ConnectivityChangeReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }
}
