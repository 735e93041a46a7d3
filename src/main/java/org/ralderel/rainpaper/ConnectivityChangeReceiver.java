/*
 * Reacts to connectivity broadcasts by starting two services, unless the broadcast reports that
 * connectivity was lost. RefreshService gets a refresh action and WeatherSynchronizer gets a
 * synchronize action. Each intent names its component explicitly and carries a sender code.
 */
package org.ralderel.rainpaper;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.ralderel.rainpaper.backgrounds.RefreshService;
import org.ralderel.rainpaper.weather.WeatherSynchronizer;

public class ConnectivityChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // The extra defaults to false, so a broadcast that lacks it is treated as connected and
        // still triggers both requests.
        if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
            return;
        }
        // Each request is tagged with a sender id that marks it as connectivity-originated.
        Intent refreshIntent = new Intent(RefreshService.ACTION_REFRESH);
        refreshIntent.setComponent(new ComponentName(context, RefreshService.class));
        refreshIntent.putExtra(RefreshService.EXTRA_REFRESH_SENDER_ID, RefreshService.REQUEST_NET_CHANGE);
        context.startService(refreshIntent);
        Intent synchronizeIntent = new Intent("org.ralderel.rainpaper.weather.action.SYNCHRONIZE");
        synchronizeIntent.setComponent(new ComponentName(context, WeatherSynchronizer.class));
        synchronizeIntent.putExtra("org.ralderel.rainpaper.weather.action.SENDER", 3);
        context.startService(synchronizeIntent);
    }
}
