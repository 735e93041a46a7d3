/*
 * Settings screen that links the weather source, location and synchronization switches to the
 * WeatherSynchronizer service and to stored preferences. Preference listeners set up in
 * onCreatePreferences turn user changes into service intents with action strings, EventBus posts
 * and preference writes. Turning sync on backs up the current weather data and preset. Turning it
 * off restores them, or falls back to the clear preset. Location results come back through
 * onActivityResult, onLocationPermissionResult and the main-thread SyncLocationObtainedEvent
 * handler, which can disable or uncheck the sync switch when the location is unsupported. EventBus
 * registration in onCreatePreferences is matched by unregistration in onDestroy.
 */
package org.ralderel.rainpaper.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreference;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.ralderel.rainpaper.R;
import org.ralderel.rainpaper.events.LocationServicesChangedEvent;
import org.ralderel.rainpaper.events.SyncLocationObtainedEvent;
import org.ralderel.rainpaper.events.WeatherDataChangedEvent;
import org.ralderel.rainpaper.utils.SystemUtils;
import org.ralderel.rainpaper.weather.Presets;
import org.ralderel.rainpaper.weather.WeatherData;
import org.ralderel.rainpaper.weather.WeatherSource;
import org.ralderel.rainpaper.weather.WeatherSynchronizer;

public class WeatherSyncFragment extends PreferenceFragmentCompat {
    private SwitchPreference mEnableLocationServicesPreference;
    private Preference mPickPlacePreference;
    private SwitchPreference mSynchronizePreference;
    private SwitchPreference mIncorporateForecastPreference;
    private WeatherRefreshIntervalPreference mRefreshIntervalPreference;

    /**
     * Keeps the unsupported-location dialog in onEvent to one showing per fragment instance,
     * however many invalid-location events arrive.
     */
    private boolean mInvalidLocationNoticeShown = false;

    private boolean doesSourceAllowSync(int sourceId) {
        // Every source currently allows synchronization
        return true;
    }

    private WeatherSource getActiveWeatherSource() {
        return WeatherSynchronizer.getSourceById(getActiveWeatherSourceId());
    }

    /**
     * Reads the "weather_source" list value, stored as a string, and parses it. It falls back to
     * id 3 when the preferences or the stored string are null. A stored value that is not a number
     * makes parseInt throw.
     */
    private int getActiveWeatherSourceId() {
        SharedPreferences prefs = getPreferenceManager().getSharedPreferences();

        if (prefs == null) {
            return 3;
        }

        String sourceId = prefs.getString("weather_source", Integer.toString(3));

        if (sourceId == null) {
            return 3;
        }

        return Integer.parseInt(sourceId);
    }

    /**
     * Coordinates are stored as floats, so precision is lost against the doubles that Location
     * holds. A stored pair of exactly (0, 0), which is also the default when nothing is stored, is
     * treated as "no location" and returns null.
     */
    private Location getLastLocation() {
        SharedPreferences prefs = getPreferenceManager().getSharedPreferences();

        float latitude = prefs.getFloat("last_location_latitude", 0);
        float longitude = prefs.getFloat("last_location_longitude", 0);

        if (latitude == 0 && longitude == 0) {
            return null;
        }

        Location location = new Location("");
        location.setLatitude(latitude);
        location.setLongitude(longitude);

        return location;
    }

    private boolean hasCoarseLocationPermission() {
        int access = ContextCompat.checkSelfPermission(requireActivity(), android.Manifest.permission.ACCESS_COARSE_LOCATION);
        return access == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Reads the persisted switch value, not the live switch state. Inside a change listener the
     * new value is not stored yet, so that code passes the value along itself.
     */
    private boolean isLocationEnabled() {
        return getPreferenceManager().getSharedPreferences().getBoolean("location_enable",
                false);
    }

    /**
     * Request code 0 is what onActivityResult matches to handle the picker's answer. The last
     * stored location, if any, is passed so the picker can start there.
     */
    private void pickLocation() {
        Intent intent = new Intent(getActivity(), LocationPickActivity.class);

        Location location = getLastLocation();
        if (location != null) {
            intent.putExtra("latitude", location.getLatitude());
            intent.putExtra("longitude", location.getLongitude());
        }

        startActivityForResult(intent, 0);
    }

    private void requestCoarseLocationPermission() {
        // Request code 0 is the one onLocationPermissionResult checks for.
        ActivityCompat.requestPermissions(requireActivity(), new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION}, 0);
    }

    /**
     * Undoes saveWeatherData. It brings back the backed-up weather data and preset, or uses the
     * clear preset when no backup exists. It then writes the result as the active "weather_data"
     * and posts it as a sticky event, so subscribers that register later still receive it.
     */
    private void restoreWeatherData() {
        SharedPreferences prefs = getPreferenceManager().getSharedPreferences();

        // Restore old data
        WeatherData weatherData = WeatherData.fromPreference(prefs, "old_weather_data");

        if (weatherData == null) {
            weatherData = Presets.getClearPreset();
            prefs.edit().putString("preset", "clear").apply();
        } else {
            // The "custom" default applies when a data backup exists but no preset was backed up.
            String oldPreset = prefs.getString("old_preset", "custom");
            prefs.edit().putString("preset", oldPreset).apply();
        }

        // And write it :-)
        weatherData.saveToPreference(prefs, "weather_data");
        EventBus.getDefault().postSticky(new WeatherDataChangedEvent(weatherData, false));
    }

    /**
     * Copies the active weather data to "old_weather_data" and the preset to "old_preset", so
     * restoreWeatherData can bring them back when sync is turned off. When no weather data is
     * stored, only the preset is backed up. The preset defaults to "rain".
     */
    private void saveWeatherData() {
        SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
        WeatherData weatherData = WeatherData.fromPreference(prefs, "weather_data");

        // Back up existing data for when the user stops using synchronization
        if (weatherData != null) {
            weatherData.saveToPreference(prefs, "old_weather_data");
        }

        String oldPreset = prefs.getString("preset", "rain");
        prefs.edit().putString("old_preset", oldPreset).apply();
    }

    private void setLocationEnabled(boolean value) {
        // Picking a place by hand is offered only while location services are off.
        mPickPlacePreference.setEnabled(!value);

        if (value && !SystemUtils.isLocationEnabled(getActivity())) {
            showEnableLocationDialog();
        }

        // Uses the passed value rather than the preference, because the change listener calls this
        // before the switch value is persisted.
        EventBus.getDefault().post(new LocationServicesChangedEvent(
                value,
                mSynchronizePreference.isChecked()
        ));
    }

    private void setLocationPreferencesEnabled(boolean value) {
        // The place picker needs both a location-using source and location services switched off.
        // For example, with such a source and "location_enable" true, the picker stays disabled
        // while the location switch is enabled.
        mPickPlacePreference.setEnabled(value && !isLocationEnabled());
        mEnableLocationServicesPreference.setEnabled(value);
    }

    /**
     * Sends the reschedule or unschedule action to the service. Enabling also requests an
     * immediate sync with sender 0. The weather data is then backed up or restored, and the new
     * sync state is broadcast together with the location switch state.
     */
    private void setSyncEnabled(boolean enabled) {
        String action = enabled ? "org.ralderel.rainpaper.weather.action.ACTION_RESCHEDULE" :
                "org.ralderel.rainpaper.weather.action.UNSCHEDULE";
        requireActivity().startService(
                new Intent(getActivity(), WeatherSynchronizer.class)
                        .setAction(action)
        );

        if (enabled) {
            // Synchronize right after enabling synchronization
            requireActivity().startService(
                    new Intent(getActivity(), WeatherSynchronizer.class)
                            .setAction("org.ralderel.rainpaper.weather.action.SYNCHRONIZE")
                            .putExtra("org.ralderel.rainpaper.weather.action.SENDER", 0)
            );
        }

        if (enabled) {
            saveWeatherData();
        } else {
            restoreWeatherData();
        }

        // Reports the current location state together with the new sync state.
        EventBus.getDefault().post(new LocationServicesChangedEvent(
                mEnableLocationServicesPreference.isChecked(),
                enabled
        ));
    }

    private void showEnableLocationDialog() {
        new AlertDialog.Builder(getActivity(), R.style.AppTheme_AlertDialog)
                .setMessage(R.string.sync_enable_location_notice)
                .setPositiveButton(android.R.string.yes,
                        (dialog, which) -> startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)))
                .setNegativeButton(android.R.string.no,
                        (dialog, which) -> dialog.cancel())
                .show();
    }

    /**
     * The sync switch is usable when the source does not need location services. When it does, the
     * switch is usable only if a stored last location exists and the source accepts it. For
     * example, a location-using source with nothing stored, read back as (0, 0), leaves sync
     * disabled.
     */
    private void updateSourceDependentPreferences(int sourceId) {
        WeatherSource source = WeatherSynchronizer.getSourceById(sourceId);
        setLocationPreferencesEnabled(source.usesLocationServices());

        // Check if synchronization can be turned on with this source at its current location
        boolean syncEnabled = !source.usesLocationServices();

        if (!syncEnabled) {
            Location location = getLastLocation();

            if (location != null && source.isLocationSupported(getActivity(), location)) {
                syncEnabled = true;
            }
        }

        mSynchronizePreference.setEnabled(syncEnabled);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 0) {
            if (resultCode == Activity.RESULT_OK) {
                // Missing extras default to 0, giving a (0, 0) location. The service receives the
                // location as a Parcelable extra, and no preference is written here.
                Location location = new Location("");
                location.setLatitude(data.getDoubleExtra("latitude", 0));
                location.setLongitude(data.getDoubleExtra("longitude", 0));

                requireActivity().startService(
                        new Intent(getActivity(), WeatherSynchronizer.class)
                                .setAction("org.ralderel.rainpaper.weather.action.SET_LOCATION")
                                .putExtra("org.ralderel.rainpaper.weather.EXTRA_LOCATION", location)
                );
            } else {
                Log.e("WeatherSyncFragment", "place picker returned " + resultCode);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.weather_sync_preferences, rootKey);

        // Registration happens here and is paired with unregistration in onDestroy, so events are
        // delivered for the whole preference lifetime.
        EventBus.getDefault().register(this);

        Preference backPreference = findPreference("back");

        if (backPreference != null) {
            // Pops only when the fragment is still attached and an entry exists. Otherwise the
            // click is consumed and nothing happens.
            backPreference.setOnPreferenceClickListener(preference -> {
                if (isAdded()) {
                    FragmentManager fm = getParentFragmentManager();

                    if (fm.getBackStackEntryCount() > 0) {
                        fm.popBackStack();
                    }
                }

                return true;
            });
        }

        ListPreference sourcePreference = findPreference("weather_source");

        if (sourcePreference != null) {
            sourcePreference.setOnPreferenceChangeListener((p, value) -> {
                // ListPreference values arrive as strings, so the id is parsed before the
                // dependent switches are updated.
                int sourceId = Integer.parseInt((String) value);
                updateSourceDependentPreferences(sourceId);

                if (!doesSourceAllowSync(sourceId)) {
                    mSynchronizePreference.setChecked(false);
                    setSyncEnabled(false);
                }

                return true;
            });
        }

        mEnableLocationServicesPreference = findPreference("location_enable");

        if (mEnableLocationServicesPreference != null) {
            mEnableLocationServicesPreference.setOnPreferenceChangeListener((p, value) -> {
                boolean enabled = (boolean) value;

                // Permission is needed but not granted yet
                if (enabled && !hasCoarseLocationPermission()) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(requireActivity(),
                            android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        // We have been denied before
                        showCoarseLocationPermissionRequestExplanation();
                    } else {
                        // Show OS dialog
                       requestCoarseLocationPermission();
                    }

                    // Returning false keeps the switch off while the permission request or its
                    // explanation is pending. onLocationPermissionResult sets the final state once
                    // the user answers.
                    return false; // Do not change value of preference!
                }

                // If it is or we don't need it, carry on seamlessly
                setLocationEnabled(enabled);
                return true;
            });
        }

        mSynchronizePreference = findPreference("weather_synchronize");

        if (mSynchronizePreference != null) {
            mSynchronizePreference.setOnPreferenceChangeListener(
                    (p, obj) -> {
                        // Returning true lets the preference persist the new value after
                        // setSyncEnabled has acted on it.
                        setSyncEnabled((boolean) obj);

                        return true;
                    });
        }

        mPickPlacePreference = findPreference("location_pick");

        if (mPickPlacePreference != null) {
            mPickPlacePreference.setOnPreferenceClickListener(preference -> {
                pickLocation();
                return true;
            });
        }

        mIncorporateForecastPreference = findPreference("incorporate_forecast");

        if (mIncorporateForecastPreference != null) {
            mIncorporateForecastPreference.setOnPreferenceChangeListener((p, obj) -> {
                boolean value = (boolean)obj;

                // Turning forecasts on needs confirmation. The listener rejects the change, and
                // the dialog buttons set the switch and write the preference themselves. Turning
                // it off is accepted directly.
                if (value) {
                    new AlertDialog.Builder(getActivity(), R.style.AppTheme_AlertDialog)
                            .setMessage(R.string.incorporate_forecast_confirmation)
                            .setPositiveButton(android.R.string.ok, (dialog, choice) -> {
                                mIncorporateForecastPreference.setChecked(true);
                                getPreferenceManager().getSharedPreferences().edit()
                                        .putBoolean(mIncorporateForecastPreference.getKey(), true)
                                        .apply();
                            })
                            .setNegativeButton(android.R.string.cancel, (dialog, choice) -> {
                                mIncorporateForecastPreference.setChecked(false);
                                getPreferenceManager().getSharedPreferences().edit()
                                        .putBoolean(mIncorporateForecastPreference.getKey(), false)
                                        .apply();
                            })
                            .show();

                    return false;
                } else {
                    return true;
                }
            });
        }

        mRefreshIntervalPreference = findPreference("weather_refresh_interval");

        if (mRefreshIntervalPreference != null) {
            mRefreshIntervalPreference.setOnPreferenceChangeListener((p, value) -> {
                // The new interval is written before the reschedule intent is sent, so the stored
                // value is already updated when the service is asked to reschedule. The value must
                // be a Long, or the cast throws.
                getPreferenceManager().getSharedPreferences().edit()
                        .putLong(mRefreshIntervalPreference.getKey(), (long) value)
                        .apply();

                requireActivity().startService(
                        new Intent(getActivity(), WeatherSynchronizer.class)
                                .setAction("org.ralderel.rainpaper.weather.action.ACTION_RESCHEDULE"));

                return true;
            });
        }

        // Sets the initial enabled states from the stored source, since the listeners above react
        // only to later changes.
        updateSourceDependentPreferences(getActiveWeatherSourceId());
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onDisplayPreferenceDialog(Preference preference) {
        // The refresh interval uses its own dialog fragment. It is shown with this fragment as its
        // target so it can find its preference by key, while other preferences get the default
        // dialogs.
        if (preference instanceof WeatherRefreshIntervalPreference) {
            WeatherRefreshIntervalDialogFragment fragment = WeatherRefreshIntervalDialogFragment.newInstance(preference.getKey());
            fragment.setTargetFragment(this, 0);
            fragment.show(this.getParentFragmentManager(), null);
        } else {
            super.onDisplayPreferenceDialog(preference);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(SyncLocationObtainedEvent event) {
        // Sync counts as active when its switch is enabled and checked. When such an active sync
        // receives an invalid location, the backed-up weather data is restored first, because the
        // switch may be unchecked below.
        boolean wasChecked = mSynchronizePreference.isEnabled() && mSynchronizePreference.isChecked() && !event.isLocationValid();

        if (wasChecked) {
            restoreWeatherData();
        }

        boolean supported = event.isLocationValid() || !getActiveWeatherSource().usesLocationServices();
        mSynchronizePreference.setEnabled(supported);

        // Only a checked switch is touched, so an invalid location can uncheck it but a valid one
        // never checks it. A programmatic setChecked does not invoke the change listener, which is
        // why the data restore is done above instead of through setSyncEnabled.
        if (mSynchronizePreference.isChecked()) {
            mSynchronizePreference.setChecked(supported);
        }

        // The notice appears on the first invalid location only, and the flag is set right after
        // it is shown.
        if (!event.isLocationValid() && !mInvalidLocationNoticeShown) {
            new AlertDialog.Builder(getActivity(), R.style.AppTheme_AlertDialog)
                    .setMessage(R.string.sync_location_unsupported)
                    .setPositiveButton(android.R.string.ok,
                            (dialog, which) -> {
                                dialog.dismiss();
                            })
                    .show();
            mInvalidLocationNoticeShown = true;
        }
    }

    /**
     * Request code 0 matches requestCoarseLocationPermission. The switch follows the grant result.
     * A denial still calls setLocationEnabled(false), which re-enables the place picker and posts
     * the current state.
     */
    public void onLocationPermissionResult(int requestCode, boolean granted) {
        // Result of the location permission request
        if (requestCode == 0) {
            mEnableLocationServicesPreference.setChecked(granted);
            setLocationEnabled(mEnableLocationServicesPreference.isChecked());
        }
    }

    /**
     * Shown when the user has denied the permission before. OK asks the system again, while Cancel
     * leaves the location switch off.
     */
    public void showCoarseLocationPermissionRequestExplanation() {
        new AlertDialog.Builder(getActivity(), R.style.AppTheme_AlertDialog)
                .setMessage(R.string.location_permission_required_for_services)
                .setPositiveButton(android.R.string.ok,
                        (dialog, which) -> {
                            requestCoarseLocationPermission();
                        }
                )
                .setNegativeButton(android.R.string.cancel,
                        (dialog, which) -> {
                            dialog.cancel();
                        })
                .show();
    }
}
