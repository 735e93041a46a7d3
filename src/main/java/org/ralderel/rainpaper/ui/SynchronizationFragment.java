/*
 * Builds the weather-synchronization settings screen from a preference resource and turns each
 * switch, picker and dialog into commands sent to the WeatherSynchronizer service as intents.
 * onCreate wires every listener and registers on the EventBus, and onDestroy unregisters it. Sync
 * location validity arrives as a SyncLocationObtainedEvent, which can switch sync off. Enabling
 * sync snapshots the current weather data and preset under "old_" keys, and disabling sync or
 * losing a valid location restores that snapshot and posts it as a sticky event. Request code 0 is
 * shared by the place picker and the location permission request.
 */
package org.ralderel.rainpaper.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlacePicker;
import com.google.android.gms.maps.model.LatLng;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.ralderel.rainpaper.R;
import org.ralderel.rainpaper.events.SyncLocationObtainedEvent;
import org.ralderel.rainpaper.events.WeatherDataChangedEvent;
import org.ralderel.rainpaper.utils.SystemUtils;
import org.ralderel.rainpaper.weather.Presets;
import org.ralderel.rainpaper.weather.WeatherData;
import org.ralderel.rainpaper.weather.WeatherSynchronizer;

/**
 * Preference screen for weather sync, API key entry, location source, forecast use and refresh
 * interval; most state lives in the default SharedPreferences, not in fields.
 */
public class SynchronizationFragment extends PreferenceFragment {
    private SwitchPreference mSynchronizePreference;
    private Preference mPickPlacePreference;
    private SwitchPreference mEnableLocationPreference;
    private SwitchPreference mIncorporateForecastPreference;
    private WeatherRefreshIntervalPreference mRefreshIntervalPreference;
    /**
     * Per-instance flag so the unsupported-location alert appears at most once while this fragment
     * lives; it is not saved, so a new instance can show it again.
     */
    private boolean mInvalidLocationNoticeShown = false;

    /**
     * Loads the preference XML, subscribes to events, then looks up each preference by key and
     * attaches its listener; the casts assume the XML declares those types.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.sync_preferences);
        // Registration here is balanced by the unregister in onDestroy, so events reach this
        // fragment for its whole lifetime.
        EventBus.getDefault().register(this);

        // This entry edits the key without turning sync on, hence showDarkSkyDialog(false).
        Preference setKeyPreference = findPreference("forecast_set_key");
        setKeyPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                showDarkSkyDialog(false);
                return true;
            }
        });

        mSynchronizePreference = (SwitchPreference) findPreference("weather_synchronize");
        mSynchronizePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Returning false vetoes the switch change; with no stored key the switch stays
                // off and the dialog, opened with true, checks it later if a key is saved.
                boolean shouldChangeState = true;
                boolean enabled = (boolean) newValue;
                if (enabled && !hasValidDarkSkyKey()) {
                    showDarkSkyDialog(true);
                    shouldChangeState = false;
                } else {
                    enableOrDisableSync(enabled);
                }

                return shouldChangeState;
            }
        });
        // The switch starts disabled unless the stored "sync_location_supported" flag is true
        // (default false); onEvent updates it afterwards.
        mSynchronizePreference.setEnabled(hasSupportedLocation());

        mPickPlacePreference = findPreference("location_pick");
        mPickPlacePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                pickLocation();
                return true;
            }
        });
        // Manual place picking and device location are exclusive, so the picker is only usable
        // while "location_enable" is off.
        mPickPlacePreference.setEnabled(!isGpsEnabled());

        mEnableLocationPreference = (SwitchPreference) findPreference("location_enable");
        mEnableLocationPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean useGps = (boolean) newValue;

                boolean shouldChangePreference = true;
                // Turning location on without the fine-location permission vetoes the change and
                // starts the permission flow, either through the explanation dialog or directly;
                // the switch is set later by onLocationPermissionResult.
                if (useGps &&
                        ContextCompat.checkSelfPermission(getActivity(),
                                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)) {
                        showLocationPermissionRequestExplanation();
                    } else {
                        requestLocationPermission();
                    }
                    shouldChangePreference = false;
                } else {
                    // Turning location off, or on with permission already held, is applied right
                    // away.
                    setLocationEnabled(useGps);
                }

                return shouldChangePreference;
            }
        });

        mIncorporateForecastPreference = (SwitchPreference) findPreference("incorporate_forecast");
        mIncorporateForecastPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean shouldChangePreference = true;
                boolean value = (boolean) newValue;
                // Turning on asks for confirmation first and vetoes the direct change; each dialog
                // button sets the switch and writes the preference itself. Turning off is accepted
                // with no dialog.
                if (value) {
                    new AlertDialog.Builder(getActivity(), R.style.AppTheme_AlertDialog)
                            .setMessage(R.string.incorporate_forecast_confirmation)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    mIncorporateForecastPreference.setChecked(true);
                                    getPreferenceManager().getSharedPreferences()
                                            .edit().putBoolean(mIncorporateForecastPreference.getKey(), true).apply();
                                }
                            })
                            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    mIncorporateForecastPreference.setChecked(false);
                                    getPreferenceManager().getSharedPreferences()
                                            .edit().putBoolean(mIncorporateForecastPreference.getKey(), false).apply();
                                }
                            })
                            .show();
                    shouldChangePreference = false;
                }

                return shouldChangePreference;
            }
        });

        mRefreshIntervalPreference = (WeatherRefreshIntervalPreference) findPreference("weather_refresh_interval");
        mRefreshIntervalPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The new interval is written before the SCHEDULE intent is sent; sender 0 is the
                // same extra value sent with SYNCHRONIZE elsewhere in this fragment.
                getPreferenceManager().getSharedPreferences()
                        .edit().putLong(mRefreshIntervalPreference.getKey(), (long) newValue).apply();

                getActivity().startService(new Intent(getActivity(), WeatherSynchronizer.class)
                        .setAction("org.ralderel.rainpaper.weather.action.SCHEDULE")
                        .putExtra("org.ralderel.rainpaper.weather.action.SENDER", 0));
                return true;
            }
        });

        Preference forecastBadgePreference = findPreference("darksky_badge");
        // The badge preference may be absent from the loaded XML, so it is only wired when found.
        if (forecastBadgePreference != null) {
            findPreference("darksky_badge").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.darksky_url))));
                    return true;
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Runs on the main thread because it changes preferences and may show a dialog.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(SyncLocationObtainedEvent event) {
        // Computed before setEnabled/setChecked below change the switch, so it reflects whether
        // sync was actually active; only then is the saved weather snapshot restored, matching
        // what disabling sync does.
        boolean shouldDisable = mSynchronizePreference.isEnabled() && mSynchronizePreference.isChecked() &&
                !event.isLocationValid();
        if (shouldDisable) {
            restoreWeatherData();
        }
        mSynchronizePreference.setEnabled(event.isLocationValid());
        // Keeps the checked state only if the location is valid, so an invalid location forces the
        // switch off without clearing a check on a valid one.
        mSynchronizePreference.setChecked(event.isLocationValid() && mSynchronizePreference.isChecked());

        if (!event.isLocationValid() && !mInvalidLocationNoticeShown) {
            new AlertDialog.Builder(getActivity(), R.style.AppTheme_AlertDialog)
                    .setMessage(R.string.sync_location_unsupported)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .show();
            mInvalidLocationNoticeShown = true;
        }
    }

    /**
     * Accepts any non-null string; this is the only test applied both to the stored key and to the
     * key typed in the dialog.
     */
    private static boolean validateDarkSkyKey(String key) {
        return key != null;
    }

    /**
     * Reads "darksky_key" with a null default, so a key that was never stored fails validation.
     */
    private boolean hasValidDarkSkyKey() {
        String key = getPreferenceManager()
                .getSharedPreferences()
                .getString("darksky_key", null);
        return validateDarkSkyKey(key);
    }

    /**
     * Shows the key entry dialog, prefilled with the stored key; shouldSyncWhenSet tells a saved
     * key to also check and start sync, as when the dialog is opened from the sync switch.
     */
    private void showDarkSkyDialog(final boolean shouldSyncWhenSet) {
        // Inflated with no parent because AlertDialog supplies the container through setView.
        View setupDialogView = getActivity().getLayoutInflater().inflate(R.layout.darksky_setup, null, false);

        final TextView description = setupDialogView.findViewById(R.id.description);
        // The descriptions contain HTML links; LinkMovementMethod makes those links clickable in a
        // plain TextView.
        description.setText(Html.fromHtml("Weather synchronization requires a Dark Sky account.<br/><br/>" +
                "Please <a href='https://darksky.net/dev/register'>register here</a>, " +
                "and copy the API key provided by Dark Sky"));
        description.setMovementMethod(LinkMovementMethod.getInstance());

        TextView tutorialSuggestion = setupDialogView.findViewById(R.id.tutorial_suggestion);
        tutorialSuggestion.setText(Html.fromHtml("Need help signing up? Read <a href='" +
                "https://app.example/api-key-tutorial'>our tutorial</a>."));
        tutorialSuggestion.setMovementMethod(LinkMovementMethod.getInstance());

        // Keeps only letters and digits from typed or pasted text.
        InputFilter keyFilter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // An editable builder is edited in place, walking from end-1 down to start so each
                // deletion leaves the unvisited lower indices unchanged; for example "ab-1" with
                // start 0 and end 4 keeps '1', deletes '-', and returns "ab1".
                if (source instanceof SpannableStringBuilder) {
                    SpannableStringBuilder spannableBuilder = (SpannableStringBuilder) source;
                    for (int i = end - 1; i >= start; i--) {
                        if (!Character.isLetterOrDigit(source.charAt(i))) {
                            spannableBuilder.delete(i, i + 1);
                        }
                    }

                } else {
                    // Other sources are copied character by character into a new string that keeps
                    // only letters and digits.
                    StringBuilder filteredStringBuilder = new StringBuilder();
                    for (int i = start; i < end; i++) {
                        char currentChar = source.charAt(i);
                        if (Character.isLetterOrDigit(source.charAt(i))) {
                            filteredStringBuilder.append(currentChar);
                        }
                    }
                    source = filteredStringBuilder.toString();
                }

                // Returning the source, changed or rebuilt, replaces the inserted range with the
                // filtered text.
                return source;
            }
        };

        final EditText keyView = setupDialogView.findViewById(R.id.key);
        keyView.setFilters(new InputFilter[] {keyFilter});
        String oldApiKey = getPreferenceManager()
                .getSharedPreferences()
                .getString("darksky_key", null);
        // Only prefills when a key is stored, leaving the field empty on first setup.
        if (validateDarkSkyKey(oldApiKey)) {
            keyView.setText(oldApiKey);
        }

        // The button handlers are replaced after show() so the dialog stays open on an invalid key.
        final AlertDialog setupDialog = new AlertDialog.Builder(getActivity(), R.style.AppTheme_AlertDialog)
                .setTitle(R.string.synchronization)
                .setView(setupDialogView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Nothing here.
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Nothing here.
                    }
                })
                .create();
        // The dialog's buttons only exist once it is shown, so getButton is called after show().
        setupDialog.show();

        setupDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String apiKey = keyView.getText().toString();
                // On a valid key, the key is stored and the dialog closed; sync starts only when
                // the dialog was opened from the sync switch.
                if (validateDarkSkyKey(apiKey)) {
                    getPreferenceManager().getSharedPreferences().edit()
                            .putString("darksky_key", apiKey)
                            .apply();

                    setupDialog.dismiss();

                    if (shouldSyncWhenSet) {
                        mSynchronizePreference.setChecked(true);
                        enableOrDisableSync(true);
                    }
                } else {
                    // On rejection the dialog stays open, its text switches to an error
                    // explanation, and the field is marked with an error.
                    setupDialog.setTitle("Synchronization error");
                    description.setText(Html.fromHtml("An error occurred while synchronizing weather data.<br/><br/>" +
                            "Make sure you entered your Dark Sky API key correctly.<br/><br/>" +
                            "Please <a href='https://darksky.net/dev/register'>register here</a>, " +
                            "and copy the API key provided by Dark Sky"));
                    keyView.setError("Invalid key");
                }
            }
        });
        setupDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setupDialog.dismiss();
            }
        });
    }

    /**
     * Applies the chosen location source: picker enabled only when device location is off, a
     * prompt when the system location setting is off, and an ENABLE_LOCATION or DISABLE_LOCATION
     * intent to the service.
     */
    private void setLocationEnabled(boolean enable) {
        mPickPlacePreference.setEnabled(!enable);

        // The permission can be granted while system location services are off, so the user is
        // offered the settings screen.
        if (enable && !SystemUtils.isLocationEnabled(getActivity())) {
            showEnableLocationDialog();
        }

        getActivity().startService(new Intent(getActivity(), WeatherSynchronizer.class)
                .setAction(enable ?
                        "org.ralderel.rainpaper.weather.action.ENABLE_LOCATION"
                        : "org.ralderel.rainpaper.weather.action.DISABLE_LOCATION"));
    }

    /**
     * Shown when the platform says a rationale is due; OK continues to the system permission
     * request and Cancel leaves the switch unchanged.
     */
    public void showLocationPermissionRequestExplanation() {
        new AlertDialog.Builder(getActivity(), R.style.AppTheme_AlertDialog)
                .setMessage(R.string.location_permission_required)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestLocationPermission();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .show();
    }

    /**
     * Uses request code 0, the same code onActivityResult treats as the place picker.
     */
    private void requestLocationPermission() {
        ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 0);
    }

    /**
     * Applies a permission outcome: the switch is checked only if approved, and setLocationEnabled
     * then sends the matching enable or disable action.
     */
    public void onLocationPermissionResult(boolean approved) {
        mEnableLocationPreference.setChecked(approved);
        setLocationEnabled(mEnableLocationPreference.isChecked());
    }

    /**
     * Yes opens the system location source settings; No just closes the prompt.
     */
    private void showEnableLocationDialog() {
        new AlertDialog.Builder(getActivity(), R.style.AppTheme_AlertDialog)
                .setMessage(R.string.sync_enable_location_notice)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .show();
    }

    /**
     * Default false means sync stays disabled until a supported location has been recorded.
     */
    private boolean hasSupportedLocation() {
        return getPreferenceManager().getSharedPreferences().getBoolean("sync_location_supported", false);
    }

    /**
     * Reads the stored value of the location switch, which shares the "location_enable" key.
     */
    private boolean isGpsEnabled() {
        return getPreferenceManager().getSharedPreferences().getBoolean("location_enable", false);
    }

    /**
     * Launches the Play Services place picker with request code 0; its result is handled in
     * onActivityResult.
     */
    private void pickLocation() {
        try {
            PlacePicker.IntentBuilder builder = new PlacePicker.IntentBuilder();
            Intent intent = builder.build(getActivity());
            startActivityForResult(intent, 0);
        } catch (GooglePlayServicesRepairableException e) {
            GoogleApiAvailability.getInstance().getErrorDialog(
                    getActivity(), e.getConnectionStatusCode(), 0).show();
        } catch (GooglePlayServicesNotAvailableException e) {
            String text = "Google Play Services is not available: " +
                    GoogleApiAvailability.getInstance().getErrorString(e.errorCode);
            Log.e("SynchronizationFragment", text);
            Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sends SCHEDULE or UNSCHEDULE to the service; enabling also asks for an immediate SYNCHRONIZE
     * with sender 0.
     */
    private void enableOrDisableSync(boolean enable) {
        String action = enable ? "org.ralderel.rainpaper.weather.action.SCHEDULE"
                : "org.ralderel.rainpaper.weather.action.UNSCHEDULE";
        getActivity().startService(new Intent(getActivity(), WeatherSynchronizer.class)
                .setAction(action));

        if (enable) {
            getActivity().startService(new Intent(getActivity(), WeatherSynchronizer.class)
                    .setAction("org.ralderel.rainpaper.weather.action.SYNCHRONIZE")
                    .putExtra("org.ralderel.rainpaper.weather.action.SENDER", 0));
        }

        // Enabling snapshots the current weather and preset so a later disable can return to them;
        // disabling restores that snapshot.
        if (enable) {
            saveWeatherData();
        } else {
            restoreWeatherData();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 0 is the place picker; the picked coordinates go to the service as
        // SET_LOCATION with latitude and longitude extras, and any other code goes to the
        // superclass.
        if (requestCode == 0) {
            if (resultCode == Activity.RESULT_OK) {
                Place place = PlacePicker.getPlace(getActivity(), data);
                LatLng location = place.getLatLng();

                getActivity().startService(new Intent(getActivity(), WeatherSynchronizer.class)
                        .setAction("org.ralderel.rainpaper.weather.action.SET_LOCATION")
                        .putExtra("org.ralderel.rainpaper.weather.EXTRA_LATITUDE", location.latitude)
                        .putExtra("org.ralderel.rainpaper.weather.EXTRA_LONGITUDE", location.longitude));
            } else {
                Log.e("SynchronizationFragment", "place picker returned " + resultCode);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Copies "weather_data" to "old_weather_data" and "preset" to "old_preset"; with no current
     * weather data the previous snapshot is left untouched.
     */
    private void saveWeatherData() {
        SharedPreferences preferences = getPreferenceManager().getSharedPreferences();
        WeatherData weatherData = WeatherData.fromPreference(preferences, "weather_data");
        if (weatherData != null) {
            weatherData.saveToPreference(preferences, "old_weather_data");
        }

        // A missing preset is recorded as "rain".
        String presetName = preferences.getString("preset", "rain");
        preferences.edit().putString("old_preset", presetName).apply();
    }

    /**
     * Writes the snapshot back as the current weather, falling back to the clear preset when none
     * was saved; restores the preset, defaulting to "custom"; then posts the data as a sticky
     * event.
     */
    private void restoreWeatherData() {
        SharedPreferences preferences = getPreferenceManager().getSharedPreferences();
        WeatherData restoredData = WeatherData.fromPreference(preferences, "old_weather_data");
        if (restoredData == null) {
            restoredData = Presets.getClearPreset();
        }
        restoredData.saveToPreference(preferences, "weather_data");

        String restoredPreset = preferences.getString("old_preset", "custom");
        preferences.edit().putString("preset", restoredPreset).apply();

        // Sticky, so subscribers that register later still receive the restored data.
        EventBus.getDefault().postSticky(new WeatherDataChangedEvent(restoredData, false));
    }
}
