/*
 * Exercises the weather synchronisation screen reached from the settings root. Setup stores a last
 * known location, opens the screen through the synchronization preference and idles the main
 * looper so the fragment swap completes. It then clears started services so each test sees only
 * the service intents its own clicks start. The class registers itself on the default EventBus
 * only around the clicks it watches and collects LocationServicesChangedEvent instances in order.
 * startedActions drains the recorded service intents into a list of action strings.
 */
package org.ralderel.rainpaper.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreference;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.ralderel.rainpaper.R;
import org.ralderel.rainpaper.events.LocationServicesChangedEvent;
import org.ralderel.rainpaper.events.SyncLocationObtainedEvent;
import org.ralderel.rainpaper.weather.Dwml;
import org.ralderel.rainpaper.weather.Presets;
import org.ralderel.rainpaper.weather.WeatherData;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Dwml.CountryGeocoder.class)
public class WeatherSyncFragmentTest {
    private SettingsActivity mActivity;
    private WeatherSyncFragment mFragment;
    private SharedPreferences mPrefs;
    /**
     * Index 0 is the first event posted after registering, so registration has to come before the
     * click that posts it.
     */
    private final List<LocationServicesChangedEvent> mLocationEvents = new ArrayList<>();

    @Subscribe
    public void onEvent(LocationServicesChangedEvent event) {
        mLocationEvents.add(event);
    }

    @Before
    public void openTheWeatherScreen() {
        mActivity = Robolectric.setupActivity(SettingsActivity.class);
        mPrefs = PreferenceManager.getDefaultSharedPreferences(mActivity);
        // Stored before the screen opens; the map test expects this latitude, 40.7, in the picker
        // intent.
        mPrefs.edit().putFloat("last_location_latitude", 40.7f).putFloat("last_location_longitude", -74f).commit();
        SettingsFragment settings = (SettingsFragment) mActivity.getSupportFragmentManager().findFragmentById(R.id.drawer);
        settings.findPreference("synchronization").performClick();
        // The click replaces the content of the drawer container through the fragment manager.
        // Idling runs the pending transaction, so the lookup below finds WeatherSyncFragment
        // rather than SettingsFragment.
        shadowOf(Looper.getMainLooper()).idle();
        mFragment = (WeatherSyncFragment) mActivity.getSupportFragmentManager().findFragmentById(R.id.drawer);
        // Opening the screen can start services; clearing them here keeps startedActions limited
        // to what each test triggers.
        shadowOf(mActivity.getApplication()).clearStartedServices();
    }

    private List<String> startedActions() {
        List<String> actions = new ArrayList<>();
        Intent intent;
        // getNextStartedService removes each intent as it returns it, so a later call lists only
        // the actions started since the previous call.
        while ((intent = shadowOf(mActivity.getApplication()).getNextStartedService()) != null) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    @Test
    public void synchronizeSwitchSchedulesAndBacksUpTheManualWeather() {
        WeatherData manual = Presets.parseString("snow");
        manual.saveToPreference(mPrefs, "weather_data");
        // A manual snow preset is saved as the current weather data and as the preset, giving the
        // switch something to back up into old_preset.
        mPrefs.edit().putString("preset", "snow").commit();
        SwitchPreference sync = mFragment.findPreference("weather_synchronize");
        assertTrue(sync.isEnabled());

        EventBus.getDefault().register(this);
        sync.performClick();
        EventBus.getDefault().unregister(this);
        // the location switch is off, and synchronising is on
        assertFalse(mLocationEvents.get(0).isLocationServicesEnabled());
        assertTrue(mLocationEvents.get(0).shouldRequestUpdates());
        assertEquals(List.of("org.ralderel.rainpaper.weather.action.ACTION_RESCHEDULE",
                "org.ralderel.rainpaper.weather.action.SYNCHRONIZE"), startedActions());
        assertEquals("snow", mPrefs.getString("old_preset", null));
        // Rain overwrites the weather data here. The checks after the second click therefore show
        // that switching off restores the backed-up snow, intensity 1.0, and the snow preset.
        Presets.getRainPreset().saveToPreference(mPrefs, "weather_data");

        sync.performClick();
        assertEquals(List.of("org.ralderel.rainpaper.weather.action.UNSCHEDULE"), startedActions());
        assertEquals(1.0, WeatherData.fromPreference(mPrefs, "weather_data").mSnowIntensity, 0);
        assertEquals("snow", mPrefs.getString("preset", null));
    }

    @Test
    public void locationSwitchAsksForThePermissionAndReportsTheState() {
        EventBus.getDefault().register(this);
        SwitchPreference location = mFragment.findPreference("location_enable");
        // The permission is not granted yet, so the click requests ACCESS_COARSE_LOCATION and the
        // switch stays off until the result arrives.
        location.performClick();
        assertFalse(location.isChecked());
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, shadowOf(mActivity).getLastRequestedPermission().requestedPermissions[0]);
        // Discards the activity recorded so far, so the next getNextStartedActivity reads the one
        // that the offer dialog starts.
        shadowOf(mActivity).getNextStartedActivity();

        // the device's location is off: the system settings are offered
        shadowOf((LocationManager) mActivity.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);
        // The grant is delivered through the activity. After it the switch is on, and because
        // location is disabled on the device, the latest alert dialog offers the system location
        // settings.
        mActivity.onRequestPermissionsResult(0, new String[] {Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(location.isChecked());
        android.app.AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS,
                shadowOf(mActivity).getNextStartedActivity().getAction());
        assertTrue(mLocationEvents.get(0).isLocationServicesEnabled());
        assertFalse(mLocationEvents.get(0).shouldRequestUpdates());

        // A second click turns the switch off without a dialog and posts a second event that
        // reports location as off.
        location.performClick();
        assertFalse(mLocationEvents.get(1).isLocationServicesEnabled());
        EventBus.getDefault().unregister(this);
    }

    @Test
    public void refreshIntervalDialogStoresTheIntervalAndReschedules() {
        // The default is 900000 ms, or 15 minutes. Picking item 1 in the dialog stores 1800000 ms,
        // or 30 minutes, and starts one reschedule.
        assertEquals(900000L, ((WeatherRefreshIntervalPreference) mFragment.findPreference("weather_refresh_interval")).getValue());
        mFragment.findPreference("weather_refresh_interval").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialogFragment = null;
        // The dialog is reached through its DialogFragment, found by type among the fragments once
        // idling has committed the show.
        for (Fragment fragment : mActivity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof WeatherRefreshIntervalDialogFragment) {
                dialogFragment = (DialogFragment) fragment;
            }
        }
        AlertDialog dialog = (AlertDialog) dialogFragment.getDialog();
        dialog.getListView().performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1800000L, mPrefs.getLong("weather_refresh_interval", 0));
        assertEquals(List.of("org.ralderel.rainpaper.weather.action.ACTION_RESCHEDULE"), startedActions());
    }

    @Test
    public void forecastNeedsConfirmingAndUnsupportedLocationsAreToldOnce() {
        SwitchPreference forecast = mFragment.findPreference("incorporate_forecast");
        assertTrue(forecast.isChecked());
        // Turning the forecast off is stored at once. Turning it back on waits for the
        // confirmation dialog, and the switch stays off until the positive button is pressed.
        forecast.performClick();
        assertFalse(mPrefs.getBoolean("incorporate_forecast", true));
        forecast.performClick();
        assertFalse(forecast.isChecked());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(mPrefs.getBoolean("incorporate_forecast", false));

        // Two invalid-location posts must raise only one dialog, so the count is taken before
        // posting and compared after idling.
        int dialogs = ShadowDialog.getShownDialogs().size();
        EventBus.getDefault().post(new SyncLocationObtainedEvent(false));
        EventBus.getDefault().post(new SyncLocationObtainedEvent(false));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void aPlacePickedOnTheMapGoesToTheSynchronizer() {
        // The picker is started for a result with the stored latitude. The returned coordinates,
        // 35.0 and -90.0, come back as a SET_LOCATION service intent carrying a Location.
        Screens.click(mFragment, "location_pick");
        ShadowActivity.IntentForResult pick = shadowOf(mActivity).getNextStartedActivityForResult();
        assertEquals(LocationPickActivity.class.getName(), pick.intent.getComponent().getClassName());
        assertEquals(40.7, pick.intent.getDoubleExtra("latitude", 0), 1e-4);

        shadowOf(mActivity).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().putExtra("latitude", 35.0).putExtra("longitude", -90.0));
        Screens.idle();
        Intent set = shadowOf(mActivity.getApplication()).getNextStartedService();
        assertEquals("org.ralderel.rainpaper.weather.action.SET_LOCATION", set.getAction());
        Location location = set.getParcelableExtra("org.ralderel.rainpaper.weather.EXTRA_LOCATION");
        assertEquals(35.0, location.getLatitude(), 0);
    }
}
