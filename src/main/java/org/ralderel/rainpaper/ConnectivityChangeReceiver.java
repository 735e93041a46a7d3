package org.ralderel.rainpaper;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import org.ralderel.rainpaper.backgrounds.RefreshService;
import org.ralderel.rainpaper.weather.WeatherSynchronizer;

/**
 * Used only below Lollipop; newer systems register network callbacks instead.
 */
public class ConnectivityChangeReceiver extends BroadcastReceiver {
    @Override // android.content.BroadcastReceiver
    public void onReceive(Context context, Intent intent) {
        // Disconnect broadcasts carry this flag, so only a regained connection triggers work.
        if (intent.getBooleanExtra("noConnectivity", false)) {
            return;
        }
        // Each request is tagged with a sender id that marks it as connectivity-originated.
        Intent refreshIntent = new Intent("org.ralderel.rainpaper.action.REFRESH");
        refreshIntent.setComponent(new ComponentName(context, RefreshService.class));
        refreshIntent.putExtra("org.ralderel.rainpaper.EXTRA_REFRESH_SENDER_ID", 2);
        context.startService(refreshIntent);
        Intent synchronizeIntent = new Intent("org.ralderel.rainpaper.weather.action.SYNCHRONIZE");
        synchronizeIntent.setComponent(new ComponentName(context, WeatherSynchronizer.class));
        synchronizeIntent.putExtra("org.ralderel.rainpaper.weather.action.SENDER", 3);
        context.startService(synchronizeIntent);
    }
}
