/*
 * Checks that RefreshService holds back a network-triggered refresh for the active source when its
 * Wi-Fi condition isn't met, then that the network-request action registers the
 * RefreshNetworkCallback singleton with ConnectivityManager. Firing that callback must start the
 * service again with a refresh intent tagged REQUEST_NET_CHANGE. The service runs in-process under
 * Robolectric, and intents go straight to onHandleIntent. Results are read from the default shared
 * preferences and from the shadow application's list of started services.
 */
package org.ralderel.rainpaper.backgrounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.ralderel.rainpaper.RainpaperService;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RefreshNetworkTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * Built and created once per test instance, so each intent handed to onHandleIntent runs
     * synchronously on the test thread.
     */
    private final RefreshService mService = Robolectric.buildService(RefreshService.class).create().get();
    private final SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(mApp);

    /**
     * The sender id travels as an int extra, which tells the service what triggered the request.
     */
    private void handle(String action, int sender) {
        mService.onHandleIntent(new Intent(action).putExtra(RefreshService.EXTRA_REFRESH_SENDER_ID, sender));
    }

    @Test
    public void networkRefreshesNeedWifiWhenTheSourceSaysSo() {
        // source 3 is active and refreshes only on Wi-Fi, which is off
        mPrefs.edit().putLong("last_successful_refresh", 1).commit();
        // The permission is granted first so that the next line is allowed to set the live
        // wallpaper component.
        shadowOf(mApp).grantPermissions("android.permission.SET_WALLPAPER_COMPONENT");
        // With RainpaperService as the live wallpaper, the service sees the wallpaper as shown, so
        // only the network condition can stop the refresh.
        WallpaperManager.getInstance(mApp).setWallpaperComponent(new ComponentName(mApp, RainpaperService.class));
        handle(RefreshService.ACTION_REFRESH, RefreshService.REQUEST_NET_CHANGE);
        // The timestamp is still the seeded 1, which means no refresh ran; a refresh would have
        // written the current time.
        assertEquals(1, mPrefs.getLong("last_successful_refresh", 0));

        // a source on the network gets the callback, which asks for a refresh when a network comes
        handle(RefreshService.ACTION_UPDATE_NETWORK_REQUEST, 0);
        ConnectivityManager connectivity = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Registration is checked by identity against the singleton that get() returns.
        assertTrue(shadowOf(connectivity).getNetworkCallbacks().contains(RefreshNetworkCallback.get()));
        // Cleared so that the next started service can only be the one that onAvailable causes.
        shadowOf(mApp).clearStartedServices();
        // The callback is invoked directly, with no Network object.
        RefreshNetworkCallback.get().onAvailable(null);
        Intent refresh = shadowOf(mApp).getNextStartedService();
        assertEquals(RefreshService.ACTION_REFRESH, refresh.getAction());
        // The default of 0 in the read lets the assertion tell a missing extra apart from
        // REQUEST_NET_CHANGE.
        assertEquals(RefreshService.REQUEST_NET_CHANGE, refresh.getIntExtra(RefreshService.EXTRA_REFRESH_SENDER_ID, 0));
    }
}
