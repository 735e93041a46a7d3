/*
 * Static checks of device state through system services. They report whether this app's wallpaper
 * service is the live wallpaper, whether the active network is Wi-Fi, whether the device is
 * flagged low-RAM and whether location is on. The three that fetch a service from the Context
 * return false when it is missing, and the network and location checks pick an API by SDK level.
 */
package org.ralderel.rainpaper.utils;

import android.app.ActivityManager;
import android.app.WallpaperManager;
import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;

import org.ralderel.rainpaper.RainpaperService;

public final class SystemUtils {
    private SystemUtils() {
    }

    /** Whether the current live wallpaper is this app's RainpaperService. */
    public static boolean isWallpaperActive(Context context) {
        // Null when the current wallpaper is static rather than live.
        android.app.WallpaperInfo info = WallpaperManager.getInstance(context).getWallpaperInfo();
        return info != null && info.getComponent().getPackageName().equals(context.getPackageName())
                && info.getServiceName().equals(RainpaperService.class.getName());
    }

    public static boolean isWifiConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        // From API 23 the active network's capabilities are checked; before that, the older
        // NetworkInfo type is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            NetworkCapabilities capabilities = manager.getNetworkCapabilities(manager.getActiveNetwork());
            return capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isLowRamDevice(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        return manager != null && manager.isLowRamDevice();
    }

    /** Whether the device's location setting is on. */
    public static boolean isLocationEnabled(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return false;
        }
        // API 28 has a single location switch; before it, location counts as on if either the
        // network or the GPS provider is enabled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return manager.isLocationEnabled();
        }
        return manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                || manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }
}
