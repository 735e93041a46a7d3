/*
 * Holds the settings fragments and routes system callbacks to them. The root SettingsFragment is
 * found by its tag, and picker results, new intents and most permission results are forwarded to
 * it. The result for request code 0 goes instead to a WeatherSyncFragment, if one is showing in
 * the drawer.
 */
package org.ralderel.rainpaper.ui;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.sangcomz.fishbun.FishBun;

import org.ralderel.rainpaper.R;

/**
 * Hosts the settings screens in R.id.drawer, the root SettingsFragment first.
 */
public class SettingsActivity extends AppCompatActivity {
    private static final String SETTINGS_TAG = "settings";

    private SettingsFragment getSettingsFragment() {
        return (SettingsFragment) getSupportFragmentManager().findFragmentByTag(SETTINGS_TAG);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // On recreation the fragment manager restores the existing fragment, so adding it again
        // would put a second one under the same tag.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.drawer, new SettingsFragment(), SETTINGS_TAG)
                    .commit();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent() in step with the newest intent before the fragment handles it.
        setIntent(intent);
        getSettingsFragment().handleIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The in-app picker is started from this activity, so its result comes here.
        if (requestCode == FishBun.FISHBUN_REQUEST_CODE) {
            getSettingsFragment().onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
            @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first permission's result counts; an empty array, as on a cancelled request,
        // counts as denied.
        boolean granted = grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED;

        if (requestCode == 0) {
            Fragment current = getSupportFragmentManager().findFragmentById(R.id.drawer);
            // The result is passed on whether or not it was granted, but only while the drawer
            // shows a WeatherSyncFragment; otherwise it is dropped.
            if (current instanceof WeatherSyncFragment) {
                ((WeatherSyncFragment) current).onLocationPermissionResult(0, granted);
            }
        } else if (requestCode == 2 && granted) {
            // For codes 2 and 3 a denial falls through and nothing is called.
            getSettingsFragment().saveBackground();
        } else if (requestCode == 3 && granted) {
            getSettingsFragment().showFallbackMultiImagePicker();
        }
    }
}
