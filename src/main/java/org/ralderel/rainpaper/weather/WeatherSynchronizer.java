/*
 * Runs as an intent service that schedules, triggers and performs periodic weather
 * synchronization. onHandleIntent dispatches on the intent action: sync requests go through
 * onSyncRequested, which either unschedules, only makes sure an alarm exists, or syncs with the
 * last stored location and then reschedules. synchronizeWithSource pulls data from the source
 * chosen in preferences, drawing on a static registry keyed by integer id, and stores the result
 * in default SharedPreferences. It also posts EventBus events and shows progress and failure
 * notifications. Scheduling state lives in AlarmManager and in whether the request-code-1
 * PendingIntent exists, and mSyncInProgress lets onIntentRequested drop SYNCHRONIZE intents that
 * arrive during a sync.
 */
package org.ralderel.rainpaper.weather;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Build;
import android.util.Log;
import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import org.greenrobot.eventbus.EventBus;
import org.ralderel.rainpaper.InterceptableIntentService;
import org.ralderel.rainpaper.R;
import org.ralderel.rainpaper.events.SyncLocationObtainedEvent;
import org.ralderel.rainpaper.events.WeatherDataChangedEvent;
import org.ralderel.rainpaper.events.WeatherSyncEndedEvent;
import org.ralderel.rainpaper.events.WeatherSyncStartedEvent;
import org.ralderel.rainpaper.utils.SystemUtils;
import org.ralderel.rainpaper.utils.TimeUtils;
import org.ralderel.rainpaper.weather.nws.NwsSource;

/**
 * Synchronizes weather data from various sources at a regular basis.
 */
public final class WeatherSynchronizer extends InterceptableIntentService {
    private static final String TAG = "WeatherSynchronizer";

    /**
     * Registry of weather sources keyed by the integer id kept as a string in the "weather_source"
     * preference; it is static, so every service instance and getSourceById share it.
     */
    private static final SparseArray<WeatherSource> sSources = new SparseArray<>();

    static {
        // Id 3 is also the default in getActiveSource, so an unset preference resolves to this
        // source.
        sSources.put(3, new NwsSource());
    }

    /**
     * Set for the duration of synchronizeWithSource. It is volatile, so a write made during a sync
     * is visible to any thread that runs onIntentRequested.
     */
    private volatile boolean mSyncInProgress = false;

    public WeatherSynchronizer() {
        super("WeatherSynchronizer", true);
    }

    /**
     * Read on each sync and passed to obtainWeatherData; it is true when the preference was never
     * written.
     */
    private boolean canIncorporateForecast() {
        return PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean("incorporate_forecast", true);
    }

    private WeatherSource getActiveSource() {
        // The id is stored as a string and parsed, so a non-numeric value throws
        // NumberFormatException. An id not present in sSources yields null, which synchronize and
        // isLocationSupported check for.
        int sourceId = Integer.parseInt(
                PreferenceManager.getDefaultSharedPreferences(this)
                        .getString("weather_source",
                                Integer.toString(3)));

        return sSources.get(sourceId);
    }

    /**
     * Zero until a sync has succeeded, and onSyncRequested treats zero as never synced.
     */
    private long getLastSyncTimeMillis() {
        return PreferenceManager.getDefaultSharedPreferences(this).getLong(
                "last_sync_time_millis", 0);
    }

    /**
     * The default is 15 minutes (900000 ms). The same value sets the alarm delay in schedule and
     * the threshold in isSyncDue.
     */
    private long getRefreshInterval() {
        return PreferenceManager.getDefaultSharedPreferences(this)
                .getLong("weather_refresh_interval",
                        TimeUtils.minutesToMilliseconds(15L));
    }

    public static WeatherSource getSourceById(int id) {
        return sSources.get(id);
    }

    /**
     * src serves as both the request code and the SENDER extra, so each sender gets its own
     * PendingIntent and onSyncRequested can tell which one fired. With replaceExisting false,
     * FLAG_NO_CREATE makes this return null when no matching PendingIntent exists, which is how
     * isScheduled and unschedule probe. With true, it creates the PendingIntent or updates its
     * extras.
     */
    private PendingIntent getSynchronizeIntent(int src, boolean replaceExisting) {
        Intent syncIntent = new Intent("org.ralderel.rainpaper.weather.action.SYNCHRONIZE")
                .setComponent(new ComponentName(this, WeatherSynchronizer.class))
                .putExtra("org.ralderel.rainpaper.weather.action.SENDER", src);

        int flags = replaceExisting
                ? PendingIntent.FLAG_UPDATE_CURRENT
                : PendingIntent.FLAG_NO_CREATE;
        // From API 31 on, a PendingIntent must declare whether it is mutable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }

        return PendingIntent.getService(this, src, syncIntent, flags);
    }

    /**
     * Synchronization stays off until this preference is set.
     */
    private boolean isEnabled() {
        return PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean("weather_synchronize", false);
    }

    private boolean isLocationSupported(Location location) {
        // Make sure that the latitude/longitude are set to non-default values.
        if (location.getLatitude() == 0.0 && location.getLongitude() == 0.0) {
            return false;
        }
        WeatherSource activeSource = getActiveSource();
        return activeSource != null && activeSource.isLocationSupported(this, location);
    }

    private boolean isScheduled() {
        // The alarm is considered scheduled only while its request-code-1 PendingIntent exists.
        // unschedule cancels the alarm and that PendingIntent.
        return getSynchronizeIntent(1, false) != null;
    }

    private boolean isSyncDue() {
        long lastSyncTime = getLastSyncTimeMillis();
        // Example: with a 900000 ms interval and a last sync 899996 ms ago, 899996 > 899995, so
        // the sync is due; at 899995 ms it is not.
        return (System.currentTimeMillis() - lastSyncTime) > (getRefreshInterval() - 5);
    }

    /**
     * Handled the same way as SET_LOCATION, only under a different action.
     */
    private void onLocationUpdateObtained(Intent intent) {
        Location location = intent.getParcelableExtra("org.ralderel.rainpaper.weather.EXTRA_LOCATION");
        if (location != null) {
            useLocation(location);
        }
    }

    private void onSyncRequested(Intent intent) {
            // Ignore alarm requests while the wallpaper isn't active, and any
            // request from a known sender while synchronization is disabled.
            int sender = intent.getIntExtra("org.ralderel.rainpaper.weather.action.SENDER", 0);
            // While sync is disabled, an intent with no SENDER (sender 0) still goes on to
            // synchronize; senders 1, 3 and 4 unschedule instead.
            if ((sender == 1 && !SystemUtils.isWallpaperActive(this)) || (
                    !isEnabled() && sender != 0)
            ) {
                unschedule();
            } else {
                // For this sender, only make sure an alarm is scheduled if
                // there was no sync yet or the sync is not due.
                if (sender == 3
                        && (getLastSyncTimeMillis() == 0L
                        || !isSyncDue())) {
                    schedule(false);
                    return;
                }
                // Remove the pending alarm; it is rescheduled after synchronizing.
                unschedule();

                // Uses the last location saved by useLocation. If none was saved, the location is
                // (0,0), and because synchronize bypasses this class's isLocationSupported, the
                // source alone decides whether (0,0) is accepted.
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                Location location = new Location("");
                location.setLatitude(prefs.getFloat("last_location_latitude", 0.0f));
                location.setLongitude(prefs.getFloat("last_location_longitude", 0.0f));
                synchronize(location);

                // Reschedule the alarm if synchronization is still enabled.
                if (isEnabled()) {
                    // Passes true so the new alarm replaces any other and fires one full interval
                    // after this sync finishes.
                    schedule(true);
                }
            }
    }

    /**
     * With replaceExisting false and an alarm already present, this is a no-op. Otherwise it
     * cancels any existing alarm and sets a new one for now plus the refresh interval.
     */
    private void schedule(boolean replaceExisting) {
        // If synchronization is already scheduled, don't do anything.
        if (!replaceExisting && isScheduled()) {
            return;
        }
        // Schedule the next synchronization one refresh interval from now.
        long time = System.currentTimeMillis() + getRefreshInterval();
        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
        if (am != null) {
            PendingIntent pi = getSynchronizeIntent(1, false);
            if (pi != null) {
                try {
                    am.cancel(pi);
                } catch (Exception ex) {
                    Log.w(TAG, "Couldn't cancel pending synchronization", ex);
                }
            }
            // RTC is the non-wakeup clock, so a sleeping device delivers the alarm only after it
            // wakes.
            am.set(AlarmManager.RTC, time, getSynchronizeIntent(1, true));
        }
        // On API 21 or higher, update the network callback for the active source.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            updateNetworkCallback();
        }
    }

    private void showFailureNotification(int errorCode) {
        // On API 33 and later, the method returns without notifying unless POST_NOTIFICATIONS is
        // granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ContextCompat.checkSelfPermission(
                this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        int errorMessage = R.string.sync_failure_message_generic;
        // Error code 0 and any code other than 7 or 1 keep the generic message.
        switch (errorCode) {
            case 7:
                errorMessage = R.string.weather_source_requires_location_permission;
                break;
            case 1:
                errorMessage = R.string.sync_failure_current_data_unavailable;
                break;
        }

        int icon = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                ? R.drawable.ic_refresh_black_24dp
                : R.drawable.ic_refresh_white_24dp;

        // The retry action fires SYNCHRONIZE with sender 4. Like any non-zero sender, this is
        // ignored and unscheduled while sync is disabled, and otherwise takes the full
        // sync-and-reschedule path.
        Notification notification = new NotificationCompat.Builder(
                this, "org.ralderel.rainpaper.Weather")
                .setSmallIcon(R.drawable.ic_sync_problem_white_24dp)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                .setContentTitle(getString(R.string.sync_notification_title))
                .setContentText(getString(errorMessage))
                .addAction(icon, getString(R.string.try_again),
                        getSynchronizeIntent(4, true))
                .build();

        NotificationManager nm =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm != null) {
            // Id 2 is the failure notification, cleared by the next successful sync; id 1 is the
            // ongoing progress notification.
            nm.notify(2, notification);
        }
    }

    /**
     * Brings the alarm and the network callback in line with the enabled preference.
     */
    private void startup() {
        if (isEnabled()) {
            schedule(false);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                updateNetworkCallback();
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                WeatherSyncNetworkCallback.get().unregister(this);
            }
            unschedule();
        }
    }

    private void synchronize(Location location) {
        final WeatherSource source = getActiveSource();
        // Returns without posting events or showing any notification.
        if (source == null) {
            Log.e(TAG, "Weather Sync source is not registered. Not synchronizing weather.");
            return;
        }
        synchronizeWithSource(source, location);
    }

    /**
     * Posts the started event, asks the source for data, stores and broadcasts it, then in finally
     * posts the ended event and either records the sync time or shows a failure notification.
     */
    private void synchronizeWithSource(WeatherSource source, Location location) {
        Log.i(TAG, "Synchronizing weather data..");
        mSyncInProgress = true;

        // Make sure to properly post synchronizing status notifications.
        boolean notificationsAllowed = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            notificationsAllowed = ContextCompat.checkSelfPermission(
                    this, Manifest.permission.POST_NOTIFICATIONS)
                    == PackageManager.PERMISSION_GRANTED;
        }
        NotificationManager nm = null;
        if (notificationsAllowed) {
            nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // The ongoing notification is cancelled in finally, whatever the outcome.
            nm.notify(1, new NotificationCompat.Builder(
                    this, "org.ralderel.rainpaper.Weather")
                    .setSmallIcon(R.drawable.ic_sync_white_24dp)
                    .setContentTitle(getString(R.string.synchronizing_weather))
                    .setContentText(getString(R.string.synchronizing_weather_description))
                    .setOngoing(true)
                    .build());
        }

        int errorCode = 0;
        boolean success = false;
        EventBus bus = EventBus.getDefault();
        bus.post(new WeatherSyncStartedEvent());
        try {
            // If the limit is reached or the location is unsupported, nothing is thrown. success
            // stays false and errorCode stays 0, so the generic failure message is shown.
            if (!source.isLimitReached() && source.isLocationSupported(this, location)) {
                WeatherData data =
                        source.obtainWeatherData(this, location, canIncorporateForecast());
                // A NaN storminess is stored as 0.0.
                if (Double.isNaN(data.mStorminess)) {
                    data.mStorminess = 0.0;
                }

                Log.i(TAG, data.describe());
                data.saveToPreference(
                        PreferenceManager.getDefaultSharedPreferences(this), "weather_data");
                // Posted as sticky, so subscribers that register later still receive the latest
                // data.
                EventBus.getDefault().postSticky(new WeatherDataChangedEvent(data, true));
                if (notificationsAllowed) {
                    nm.cancel(2);
                }
                success = true;
            }
        } catch (WeatherSyncException ex) {
            Log.e(TAG, source.getClass().getCanonicalName()
                    + " threw synchronization exception with code " + ex.getErrorCode(), ex);
            // The source's code picks the failure message in showFailureNotification. Other
            // exceptions leave the code at 0.
            errorCode = ex.getErrorCode();
        } catch (Exception ex) {
            Log.e(TAG, "an unexpected error has occurred during weather sync", ex);
        } finally {
            // Always publish the end of the synchronization, even after a failure.
            bus.post(new WeatherSyncEndedEvent());

            // If successful, update the last synchronization time.
            if (success) {
                // Only a success advances the last sync time, so after a failure isSyncDue stays
                // true for the next request.
                PreferenceManager.getDefaultSharedPreferences(this).edit()
                        .putLong("last_sync_time_millis", System.currentTimeMillis())
                        .apply();
            } else {
                showFailureNotification(errorCode);
            }

            if (notificationsAllowed) {
                nm.cancel(1);
            }

            // Cleared last, so SYNCHRONIZE intents keep being discarded until the notifications
            // are settled.
            mSyncInProgress = false;
        }
    }

    /**
     * Acts only when the request-code-1 PendingIntent exists. It cancels both the alarm and that
     * PendingIntent, so isScheduled returns false afterwards.
     */
    private void unschedule() {
        PendingIntent pi = getSynchronizeIntent(1, false);
        if (pi != null) {
            AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
            if (am != null) {
                try {
                    am.cancel(pi);
                } catch (Exception ex) {
                    Log.w(TAG, "Couldn't unschedule synchronization", ex);
                }
            }
            // Without this, the FLAG_NO_CREATE lookup would keep finding the PendingIntent and
            // isScheduled would stay true.
            pi.cancel();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                    && getActiveSource().needsNetworkCallback()) {
                WeatherSyncNetworkCallback.get().unregister(this);
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void updateNetworkCallback() {
        if (getActiveSource().needsNetworkCallback()) {
            WeatherSyncNetworkCallback.get().register(this);
        } else {
            WeatherSyncNetworkCallback.get().unregister(this);
        }
    }

    /**
     * Syncs only when the location is supported and sync is enabled, and saves the location only
     * when it is supported. The supported flag and SyncLocationObtainedEvent are written for every
     * location.
     */
    private void useLocation(Location location) {
        boolean supported = isLocationSupported(location);
        if (supported) {
            if (isEnabled()) {
                synchronize(location);
            }
            // Stored as floats, which is the form onSyncRequested reads back.
            PreferenceManager.getDefaultSharedPreferences(this).edit()
                    .putFloat("last_location_latitude", (float)location.getLatitude())
                    .putFloat("last_location_longitude", (float)location.getLongitude())
                    .apply();
        }
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putBoolean("sync_location_supported", supported).apply();

        EventBus.getDefault().post(new SyncLocationObtainedEvent(supported));
    }

    @Override
    protected void onHandleIntent(@NonNull Intent intent) {
        // Intents without an action are ignored.
        if (intent.getAction() == null) {
            return;
        }
        switch (intent.getAction()) {
            // Replaces any existing alarm, whereas ACTION_SCHEDULE below keeps one that already
            // exists.
            case "org.ralderel.rainpaper.weather.action.ACTION_RESCHEDULE":
                if (isEnabled()) {
                    schedule(true);
                }
                break;
            case "org.ralderel.rainpaper.weather.action.SYNCHRONIZE":
                onSyncRequested(intent);
                break;
            case "org.ralderel.rainpaper.weather.action.UNSCHEDULE":
                unschedule();
                break;
            case "org.ralderel.rainpaper.weather.action.SOURCE_CHANGED":
                // The currently-active source may or may not need a network callback,
                // so update the callback registration for it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    updateNetworkCallback();
                }
                break;
            case "org.ralderel.rainpaper.weather.action.ACTION_SCHEDULE":
                if (isEnabled()) {
                    schedule(false);
                }
                break;
            // Handled the same way as LOCATION_UPDATE.
            case "org.ralderel.rainpaper.weather.action.SET_LOCATION":
                Location location = intent.getParcelableExtra("org.ralderel.rainpaper.weather.EXTRA_LOCATION");
                if (location != null) {
                    useLocation(location);
                }
                break;
            case "org.ralderel.rainpaper.weather.action.LOCATION_UPDATE":
                onLocationUpdateObtained(intent);
                break;
            case "org.ralderel.rainpaper.weather.action.STARTUP":
                startup();
                break;
        }
    }

    @Override
    protected void onIntentRequested(Intent intent, int startId) {
        // SYNCHRONIZE requests arriving during a sync go to discardIntent instead of
        // super.onIntentRequested; every other action is passed on.
        if (mSyncInProgress && intent.getAction() != null
                && intent.getAction().equals("org.ralderel.rainpaper.weather.action.SYNCHRONIZE")) {
            discardIntent(intent, startId);
            return;
        }
        super.onIntentRequested(intent, startId);
    }
}
