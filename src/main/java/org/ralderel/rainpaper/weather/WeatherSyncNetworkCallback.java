/*
 * Starts a weather synchronization whenever a network with internet capability becomes available.
 * initialize creates the single shared instance, which get returns, or null before initialize.
 * register and unregister attach it to and detach it from ConnectivityManager, and a flag keeps it
 * from being registered twice. Each onAvailable call sends a SYNCHRONIZE intent to the
 * WeatherSynchronizer service.
 */
package org.ralderel.rainpaper.weather;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.util.Log;

import org.ralderel.rainpaper.RainpaperApplication;

public class WeatherSyncNetworkCallback extends ConnectivityManager.NetworkCallback {
    private static final String TAG = WeatherSyncNetworkCallback.class.getCanonicalName();

    private static WeatherSyncNetworkCallback sInstance = null;

    private final RainpaperApplication mApplication;
    /**
     * Changed only inside the synchronized methods and volatile, so register and unregister see
     * each other's updates.
     */
    private volatile boolean mIsRegistered = false;

    private WeatherSyncNetworkCallback(RainpaperApplication app) {
        mApplication = app;
    }

    public static WeatherSyncNetworkCallback get() {
        return sInstance;
    }

    public static void initialize(RainpaperApplication app) {
        // A second call keeps the existing instance and its application.
        if (sInstance == null) {
            sInstance = new WeatherSyncNetworkCallback(app);
        }
    }

    @Override
    public void onAvailable(Network network) {
        super.onAvailable(network);
        // onAvailable can fire once for each matching network, so one synchronization request may
        // be sent per network that comes up.
        Intent synchronizeIntent = new Intent(mApplication, WeatherSynchronizer.class)
                .setAction("org.ralderel.rainpaper.weather.action.SYNCHRONIZE")
                .putExtra("org.ralderel.rainpaper.weather.action.SENDER", 3);
        try {
            // A failed service start is logged and dropped, and no retry is scheduled here.
            mApplication.startService(synchronizeIntent);
        } catch (Exception e) {
            Log.e(TAG, "could not start synchronizer service after network became available", e);
        }
    }

    synchronized void register(Context context) {
        if (mIsRegistered) {
            return;
        }

        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without a ConnectivityManager the method returns with the flag still false, so a later
        // call can try again.
        if (connectivityManager == null) {
            return;
        }

        NetworkRequest networkRequest = new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build();
        try {
            connectivityManager.registerNetworkCallback(networkRequest, this);
        } catch (Exception e) {
            Log.e(TAG, "could not register network callback", e);
            return;
        }
        // Set only after registration succeeds, so a failed attempt can be retried.
        mIsRegistered = true;
    }

    synchronized void unregister(Context context) {
        if (!mIsRegistered) {
            return;
        }

        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return;
        }

        try {
            connectivityManager.unregisterNetworkCallback(this);
            // The flag is cleared only when unregistering succeeds, and an
            // IllegalArgumentException leaves it set.
            mIsRegistered = false;
        } catch (IllegalArgumentException iae) {
            // ignore
        }
    }
}
