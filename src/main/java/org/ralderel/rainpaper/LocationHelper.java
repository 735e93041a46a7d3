/*
 * Manages low-power location updates that feed weather synchronization. enableLocationUpdates
 * registers mLocationCallback with the fused location provider and also asks once for the current
 * location. Both paths hand a Location to WeatherSynchronizer in a LOCATION_UPDATE intent.
 * disableLocationUpdates removes the same callback object, so it only undoes registrations made
 * through this instance. Both methods return early without the coarse location permission. The two
 * getters read on/off preferences that default to false.
 */
package org.ralderel.rainpaper;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;

import org.ralderel.rainpaper.utils.TimeUtils;
import org.ralderel.rainpaper.weather.WeatherSynchronizer;

public class LocationHelper {
    /**
     * Runs on the main looper passed at registration. Only the last location of each result batch
     * is forwarded.
     */
    public final LocationCallback mLocationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            super.onLocationResult(locationResult);
            mContext.startService(new Intent(mContext, WeatherSynchronizer.class)
                    .setAction("org.ralderel.rainpaper.weather.action.LOCATION_UPDATE")
                    .putExtra("org.ralderel.rainpaper.weather.EXTRA_LOCATION", locationResult.getLastLocation()));
        }
    };
    private final Context mContext;

    public LocationHelper(Context context) {
        mContext = context;
    }

    public void disableLocationUpdates() {
        int permissionCheck = ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        FusedLocationProviderClient locationProvider = LocationServices.getFusedLocationProviderClient(mContext);
        locationProvider.removeLocationUpdates(mLocationCallback);
    }

    @SuppressWarnings("MissingPermission")
    public void enableLocationUpdates() {
        int permissionCheck = ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        FusedLocationProviderClient locationProvider = LocationServices.getFusedLocationProviderClient(mContext);
        locationProvider.removeLocationUpdates(mLocationCallback); // remove duplicate observers (if any)
        // The target interval is 12 hours. The fastest accepted interval is one eighth of
        // hoursToMilliseconds(1): if that helper yields 3600000, integer division gives 450000 ms,
        // so fixes may arrive far more often than every 12 hours.
        locationProvider.requestLocationUpdates(
                new LocationRequest.Builder(TimeUtils.hoursToMilliseconds(12))
                        .setMinUpdateIntervalMillis(TimeUtils.hoursToMilliseconds(1)/8)
                        .setPriority(Priority.PRIORITY_LOW_POWER)
                        .build(),
                mLocationCallback,
                mContext.getMainLooper()
        );

        // The saved coordinates are read before the asynchronous request starts, so the listener
        // compares against these values. Each defaults to 0f when nothing has been saved.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        float lastLocationLatitude = preferences.getFloat("last_location_latitude", 0f);
        float lastLocationLongitude = preferences.getFloat("last_location_longitude", 0f);
        // A null cancellation token means this one-shot request cannot be cancelled here, and its
        // listener may run after the method has returned.
        locationProvider.getCurrentLocation(Priority.PRIORITY_LOW_POWER, null)
                .addOnSuccessListener((Location location) -> {
                    if (location == null) {
                        // no current location available
                        return;
                    }
                    // The saved floats are widened to double for this comparison. A fix is skipped
                    // only when both coordinates match exactly, and a difference in either one
                    // triggers a sync.
                    if (location.getLatitude() != lastLocationLatitude
                            || location.getLongitude() != lastLocationLongitude) {
                        mContext.startService(new Intent(mContext, WeatherSynchronizer.class)
                            .setAction("org.ralderel.rainpaper.weather.action.LOCATION_UPDATE")
                            .putExtra("org.ralderel.rainpaper.weather.EXTRA_LOCATION", location));
                    }
                });
    }

    /**
     * Both getters read a fresh default SharedPreferences each call, so they reflect the latest
     * saved switch.
     */
    public boolean isLocationEnabled() {
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        return defaultSharedPreferences.getBoolean("location_enable", false);
    }

    public boolean isWeatherSyncEnabled() {
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        return defaultSharedPreferences.getBoolean("weather_synchronize", false);
    }
}
