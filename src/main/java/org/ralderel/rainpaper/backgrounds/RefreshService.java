/*
 * Handles each request synchronously against the currently selected background source:
 * onHandleIntent binds through BackgroundSourceConnection, handleIntentForSource dispatches on the
 * action, and the connection is released afterwards. Refreshes arrive manually, from the fallback
 * alarm (REQUEST_FALLBACK) or from RefreshNetworkCallback (REQUEST_NET_CHANGE); onRefreshRequested
 * filters automatic ones by wallpaper state, time since last_successful_refresh and source policy,
 * runs the refresh under an ongoing notification, then reschedules. Scheduling keeps one RTC alarm
 * whose PendingIntent also serves as the "is scheduled" marker. mIsRefreshing lets
 * onIntentRequested drop refresh requests that arrive while one is running.
 */
package org.ralderel.rainpaper.backgrounds;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.RemoteException;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import org.ralderel.rainpaper.InterceptableIntentService;
import org.ralderel.rainpaper.R;
import org.ralderel.rainpaper.api.BackgroundSourceConnection;
import org.ralderel.rainpaper.api.IBackgroundSource;
import org.ralderel.rainpaper.api.RainpaperServer;
import org.ralderel.rainpaper.utils.SystemUtils;
import org.ralderel.rainpaper.utils.TimeUtils;

/**
 * Encapsulates logic dealing with refreshing requests and scheduling refreshes of wallpaper
 * background. How and how often wallpapers are refreshed depend on the current selected
 * BackgroundSource.
 */
public class RefreshService extends InterceptableIntentService {
    private final static String TAG = "RefreshService";

    /**
     * This is the maximum amount of time that we'll wait to refresh when scheduling refreshes.
     */
    private final static long MAX_REFRESH_INTERVAL_MILLIS = TimeUtils.hoursToMilliseconds(72);

    /**
     * Set on the handling thread and read in onIntentRequested; volatile makes the change visible
     * there.
     */
    private volatile boolean mIsRefreshing = false;

    public RefreshService() {
        super("RefreshService", true);
    }

    /**
     * Manual and unspecified requests pass even with auto refresh off; the Wi-Fi test only applies
     * to alarm and network triggers. Example: a network-change trigger on mobile data for a
     * network source requiring Wi-Fi returns false.
     */
    private boolean canRefresh(IBackgroundSource source, int senderId) throws RemoteException {
        // Always allow manual refreshes to be performed
        boolean allowRefresh = false;
        if (senderId == REQUEST_UNSPECIFIED || senderId == REQUEST_MANUAL)
            allowRefresh = true;

        // Otherwise, allow if automatic refresh is enabled
        allowRefresh = allowRefresh || source.isAutoRefreshEnabled();

        if (!allowRefresh)
            return false;

        // Check whether a wifi is required for data usage compatibility
        if ((senderId == REQUEST_FALLBACK || senderId == REQUEST_NET_CHANGE) &&
                source.usesNetwork() && source.requiresWifi() && !SystemUtils.isWifiConnected(this))
            return false;

        // Finally, we're all good to proceed with refreshing
        return true;
    }

    /**
     * Returns 0 when no refresh has ever succeeded, which onRefreshRequested treats specially for
     * network triggers.
     */
    private long getLastSuccessfulRefreshTime() {
        SharedPreferences defaultSharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        return defaultSharedPrefs.getLong("last_successful_refresh", 0);
    }

    public static final String ACTION_REFRESH = "org.ralderel.rainpaper.action.REFRESH";
    public static final String ACTION_RESCHEDULE = "org.ralderel.rainpaper.action.RESCHEDULE";
    public static final String ACTION_SCHEDULE = "org.ralderel.rainpaper.action.SCHEDULE";
    public static final String ACTION_UPDATE_NETWORK_REQUEST = "org.ralderel.rainpaper.action.UPDATE_NETWORK_REQUEST";
    public static final String ACTION_UNSCHEDULE = "org.ralderel.rainpaper.action.UNSCHEDULE";
    public static final String EXTRA_REFRESH_SENDER_ID = "org.ralderel.rainpaper.EXTRA_REFRESH_SENDER_ID";

    /**
     * Sender ids also serve as PendingIntent request codes, so each sender gets a separate
     * PendingIntent.
     */
    public static final int REQUEST_UNSPECIFIED = -1;
    public static final int REQUEST_FALLBACK = 0;
    public static final int REQUEST_MANUAL = 1;
    public static final int REQUEST_NET_CHANGE = 2;

    /**
     * With createIfMissing false, FLAG_NO_CREATE makes this return null when no matching
     * PendingIntent exists, which isScheduled relies on; Android 12 and later require a mutability
     * flag, hence FLAG_IMMUTABLE.
     */
    public static PendingIntent getRefreshIntent(Context context, int senderId,
                                                 boolean createIfMissing) {
        Intent serviceIntent = new Intent(ACTION_REFRESH)
                .setComponent(new ComponentName(context, RefreshService.class))
                .putExtra(EXTRA_REFRESH_SENDER_ID, senderId);
        int flags = createIfMissing ? PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_NO_CREATE;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }

        return PendingIntent.getService(context, senderId, serviceIntent, flags);
    }

    private void handleIntentForSource(Intent intent, IBackgroundSource source) throws RemoteException {
        // Intents without an action are ignored; unknown actions go to the source's own handler.
        if (intent.getAction() == null)
            return;

        String action = intent.getAction();
        switch (action) {
            case ACTION_SCHEDULE:
                // Update network refresh request
                registerOrUnregisterNetworkCallback();

                // Not forced, so an alarm already set is left untouched.
                schedule(source, false);
                source.initializeHistory();
                break;
            case ACTION_REFRESH:
                onRefreshRequested(source, intent);
                break;
            case ACTION_RESCHEDULE:
                schedule(source, true);
                break;
            case ACTION_UPDATE_NETWORK_REQUEST:
                // Update network refresh request
                registerOrUnregisterNetworkCallback();
                break;
            default:
                source.handleCustomIntent(intent);
        }
    }

    /**
     * True while the fallback PendingIntent exists; unschedule cancels it, which makes this false
     * again.
     */
    private boolean isScheduled() {
        return getRefreshIntent(this, REQUEST_FALLBACK, false) != null;
    }

    private void onRefreshRequested(IBackgroundSource source, Intent intent) throws RemoteException {
        // Make sure the refresh request wasn't rejected (due to it being triggered *before* we
        // can actually refresh).
        int refreshSenderId = intent.getIntExtra(EXTRA_REFRESH_SENDER_ID, REQUEST_UNSPECIFIED);
        // Only automatic triggers are filtered here; manual and unspecified requests go straight
        // to canRefresh.
        if (refreshSenderId != REQUEST_UNSPECIFIED && refreshSenderId != REQUEST_MANUAL) {
            // With the wallpaper inactive, both the network trigger and the alarm are torn down,
            // so nothing fires again until scheduled anew.
            if (!SystemUtils.isWallpaperActive(this)) {
                unregisterNetworkCallback();
                unschedule();
                return;
            }

            long lastSuccessfulRefreshTime = getLastSuccessfulRefreshTime();
            // Example: interval 2 h (7,200,000 ms) gives a threshold of 7,199,500 ms, so an alarm
            // firing 7,199,600 ms after the last success proceeds. One hour after it is early: an
            // alarm reschedules, a network trigger is just ignored.
            if (System.currentTimeMillis() - lastSuccessfulRefreshTime <
                    (source.getRefreshInterval() - 500 /* buffer */)) {
                // Reschedule if this was a scheduled refresh.
                if (refreshSenderId == REQUEST_FALLBACK) {
                    Log.w(TAG, "Refresh triggered before due");
                    schedule(source, true);
                }
                return;
            }

            // Connectivity changes don't trigger the very first refresh
            if (refreshSenderId == REQUEST_NET_CHANGE && lastSuccessfulRefreshTime == 0)
                return;
        }

        // Check whether refreshing is allowed with the source
        if (canRefresh(source, refreshSenderId)) {
            // Show a notification, if we have permission
            boolean canNotify = false;

            // From Android 13, posting needs the POST_NOTIFICATIONS runtime permission; earlier
            // versions need none.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                boolean hasPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
                if (hasPermission) {
                    canNotify = true;
                }
            } else {
                canNotify = true;
            }

            NotificationManager notificationManager = null;
            if (canNotify) {
                notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            }

            if (canNotify && notificationManager != null) {
                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this,
                        "org.ralderel.rainpaper.Backgrounds")
                        .setSmallIcon(R.drawable.ic_refresh_white_24dp)
                        .setContentTitle(getString(R.string.refreshing_rainpaper))
                        .setContentText(getString(R.string.refreshing_rainpaper_description))
                        .setOngoing(true);

                Notification notification = notificationBuilder.build();
                // Id 3 must match the cancel call below so the same notification is removed.
                notificationManager.notify(3, notification);
            }

            // Refresh now
            mIsRefreshing = true;
            try {
                // Only a true result updates the timestamp; false or an exception keeps the old
                // time, so early checks and scheduling still count from the last success.
                if (source.refresh(RainpaperServer.get()))
                    PreferenceManager.getDefaultSharedPreferences(this).edit()
                        .putLong("last_successful_refresh", System.currentTimeMillis())
                        .apply();
            } catch (Exception e) {
                Log.e(TAG, "background refresh failed", e);
            }
            mIsRefreshing = false;

            // Hide the notification
            if (canNotify && notificationManager != null) {
                notificationManager.cancel(3);
            }
        }

        // Re-schedule automatic refreshes
        schedule(source, true);
    }

    /**
     * The request always needs internet and adds Wi-Fi transport when the source requires it. The
     * old registration is removed first, and the singleton's lock keeps setRequest and
     * registration from interleaving with unregisterNetworkCallback.
     */
    private void registerNetworkCallback(IBackgroundSource source) throws RemoteException {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            return;

        final NetworkRequest.Builder networkRequestBuilder = new NetworkRequest.Builder();

        networkRequestBuilder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);

        if (source.requiresWifi()) {
            networkRequestBuilder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        }

        NetworkRequest networkRequest = networkRequestBuilder.build();

        // A callback can be registered only once, so the previous request goes first.
        unregisterNetworkCallback();

        synchronized (RefreshNetworkCallback.get()) {
            ConnectivityManager connectivityManager =
                    (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

            RefreshNetworkCallback.get().setRequest(networkRequest);

            try {
                connectivityManager.registerNetworkCallback(networkRequest, RefreshNetworkCallback.get());
            } catch (Exception e) {
                return;
            }
        }
    }

    /**
     * Opens its own connection to the selected source to learn whether it uses the network; a
     * source that cannot be connected also has its network trigger removed.
     */
    private void registerOrUnregisterNetworkCallback() {
        final BackgroundStorage storage =
                new BackgroundStorage(this);
        final BackgroundSourceConnection connection =
                BackgroundSourceManager.createConnection(this, storage.getBackgroundSourceId());
        final boolean connectable = (connection != null) && connection.synchronousConnect();

        if (connectable) {
            try {
                if (connection.getSource().usesNetwork()) {
                    registerNetworkCallback(connection.getSource());
                } else {
                    unregisterNetworkCallback();
                }
            } catch (RemoteException e) {
                Log.e(TAG, "error registering refresh network callback", e);
            } finally {
                connection.disconnect();
            }
        } else {
            Log.e(TAG, "Can't create connection or connect to background source for " +
                    "registering/unregistering network callback.");
            unregisterNetworkCallback();
        }
    }

    /**
     * Example, interval 2 h: last success 30 min ago gives last+2 h (90 min away); 5 h ago gives
     * now+2 h. Interval 100 h with last success 10 h ago gives 90 h away, capped to 72 h; that
     * alarm is early, so it reschedules to the remaining 18 h.
     */
    private void schedule(IBackgroundSource source, boolean force) throws RemoteException {
        if (!force && isScheduled())
            return;

        // Cancel any previously-running alarms
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        PendingIntent pendingRefreshIntent = getRefreshIntent(this, REQUEST_FALLBACK, false);
        if (pendingRefreshIntent != null) {
            try {
                alarmManager.cancel(pendingRefreshIntent);
            } catch (Exception e) {
                Log.w(TAG, "Couldn't cancel pending refresh", e);
            }
        }

        long intervalMillis = source.getRefreshInterval();
        // Interval 0 leaves no alarm, so automatic refresh stops after the previous alarm was
        // cancelled above.
        if (intervalMillis == 0)
            return;

        // Counted from the last successful refresh while that is less than an interval ago, so an
        // interval over the cap is not started again at each capped alarm.
        long lastRefreshMillis = getLastSuccessfulRefreshTime();
        long refreshTimeMillis = (lastRefreshMillis + intervalMillis > System.currentTimeMillis()
                ? lastRefreshMillis : System.currentTimeMillis()) + intervalMillis;

        long currentTimeMillis = System.currentTimeMillis();
        // A computed time not in the future is moved one minute ahead so the alarm still fires.
        if (refreshTimeMillis <= currentTimeMillis)
            refreshTimeMillis = currentTimeMillis + TimeUtils.minutesToMilliseconds(1);
        else if (refreshTimeMillis - System.currentTimeMillis() > MAX_REFRESH_INTERVAL_MILLIS)
            refreshTimeMillis = System.currentTimeMillis() + MAX_REFRESH_INTERVAL_MILLIS;

        // RTC does not wake the device, so a due alarm fires once the device is next awake.
        alarmManager.set(
                AlarmManager.RTC,
                refreshTimeMillis,
                getRefreshIntent(this, REQUEST_FALLBACK, true));
    }

    /**
     * A null request means nothing is registered. An IllegalArgumentException from unregistering
     * is only logged, and the request is cleared either way.
     */
    private void unregisterNetworkCallback() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            return;

        synchronized (RefreshNetworkCallback.get()) {
            if (RefreshNetworkCallback.get().getRequest() == null)
                return;

            ConnectivityManager connectivityManager =
                    (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

            try {
                connectivityManager.unregisterNetworkCallback(RefreshNetworkCallback.get());
            } catch (IllegalArgumentException e) {
                Log.e(TAG, e.getMessage(), e);
            }

            RefreshNetworkCallback.get().setRequest(null);
        }
    }

    private void unschedule() {
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        PendingIntent pendingRefreshIntent = getRefreshIntent(this, REQUEST_FALLBACK, false);
        if (pendingRefreshIntent != null) {
            try {
                alarmManager.cancel(pendingRefreshIntent);
            } catch (Exception e) {
                Log.w(TAG, "Couldn't unschedule refresh", e);
            }
            // Cancelling the PendingIntent itself, not only the alarm, is what makes isScheduled
            // return false.
            pendingRefreshIntent.cancel();
        }
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // Handle pre-service intents
        if (intent.getAction() != null && intent.getAction().equals(ACTION_UNSCHEDULE)) {
            unschedule();
            return;
        }

        // Establish a connection to the selected background source
        final BackgroundStorage storage = new BackgroundStorage(this);
        final BackgroundSourceConnection connection =
                BackgroundSourceManager.createConnection(
                        this, storage.getBackgroundSourceId());
        if (connection == null) {
            Log.e(TAG, "Can't handle refresh service intent: source is not installed.");
            return;
        }

        // After this point, if we know we can connect, we should be able to handle the intent.
        // It is required that we run the service *synchronously*.
        if (!connection.synchronousConnect()) {
            Log.e(TAG, "Failed to handle intent that requires being connected to a background" +
                    "source due to an unexpected error.");
            connection.disconnect();
            return;
        }

        // After we've finished connecting to the background source, handle the intent
        try {
            handleIntentForSource(intent, connection.getSource());
        } catch (RemoteException e) {
            Log.e(TAG, "unexpected remote error", e);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Only refresh requests are dropped while refreshing; every other action goes to the base
     * class handling.
     */
    @Override
    protected void onIntentRequested(Intent intent, int startId) {
        // If we're currently refreshing, discard any refresh requests
        if (intent.getAction() != null) {
            if (intent.getAction().equals(ACTION_REFRESH) && mIsRefreshing) {
                discardIntent(intent, startId);
                return;
            }
        }

        // Otherwise, pass off to the base class handling
        super.onIntentRequested(intent, startId);
    }
}
