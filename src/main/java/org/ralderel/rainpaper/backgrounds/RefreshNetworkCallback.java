/*
 * Network callback singleton that RefreshService registers with ConnectivityManager; whenever a
 * matching network becomes available it starts RefreshService with ACTION_REFRESH tagged
 * REQUEST_NET_CHANGE. The stored request records whether a registration is active, and
 * RefreshService reads and changes it only while holding this object's lock.
 */
package org.ralderel.rainpaper.backgrounds;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkRequest;

import org.ralderel.rainpaper.RainpaperApplication;

/**
 * Manages network callbacks for (re)schedules.
 */
public class RefreshNetworkCallback extends ConnectivityManager.NetworkCallback {
    private final RainpaperApplication mApplication;
    private static RefreshNetworkCallback sInstance;

    /**
     * Null means no registration is active; unregisterNetworkCallback returns early in that case.
     */
    private NetworkRequest mRequest;

    private RefreshNetworkCallback(RainpaperApplication application) {
        super();
        mApplication = application;
        mRequest = null;
    }

    public static RefreshNetworkCallback get() {
        return sInstance;
    }

    public static void initialize(RainpaperApplication application) {
        if (sInstance == null)
            sInstance = new RefreshNetworkCallback(application);
    }

    public NetworkRequest getRequest() {
        return mRequest;
    }

    @Override
    public void onAvailable(Network network) {
        super.onAvailable(network);

        Intent serviceIntent = new Intent(mApplication, RefreshService.class)
                .setAction(RefreshService.ACTION_REFRESH)
                .putExtra(RefreshService.EXTRA_REFRESH_SENDER_ID,
                        RefreshService.REQUEST_NET_CHANGE);
        // startService can throw, for instance when the app may not start services from the
        // background; the trigger is then dropped and the next alarm or network event retries.
        try {
            mApplication.startService(serviceIntent);
        } catch (Exception e) {
            return;
        }
    }

    public void setRequest(NetworkRequest request) {
        mRequest = request;
    }
}
