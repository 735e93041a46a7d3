/*
 * A single-choice dialog that edits a WeatherRefreshIntervalPreference. Tapping an entry records
 * its index and closes the dialog as if it were confirmed. onDialogClosed then maps that index to
 * milliseconds from the values array and stores the result if the change listener agrees.
 */
package org.ralderel.rainpaper.ui;

import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceDialogFragmentCompat;

import org.ralderel.rainpaper.R;
import org.ralderel.rainpaper.utils.TimeUtils;

/**
 * Picks the weather refresh interval from R.array.weather_refresh_intervals (minutes).
 */
public class WeatherRefreshIntervalDialogFragment extends PreferenceDialogFragmentCompat {
    /**
     * -1 means no entry was tapped, so closing the dialog changes nothing.
     */
    private int mClickedIndex = -1;

    public static WeatherRefreshIntervalDialogFragment newInstance(String key) {
        WeatherRefreshIntervalDialogFragment fragment = new WeatherRefreshIntervalDialogFragment();
        Bundle args = new Bundle(1);
        args.putString(ARG_KEY, key);
        fragment.setArguments(args);
        return fragment;
    }

    private long[] getIntervals() {
        // The entries and values arrays must have the same length and order, because a tapped
        // entry's index is used to read the values; 30 minutes becomes 1,800,000 ms.
        int[] minutes = getResources().getIntArray(R.array.weather_refresh_intervals_values);
        long[] intervals = new long[minutes.length];
        for (int i = 0; i < minutes.length; i++) {
            intervals[i] = TimeUtils.minutesToMilliseconds(minutes[i]);
        }
        return intervals;
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);
        long current = ((WeatherRefreshIntervalPreference) getPreference()).getValue();
        long[] intervals = getIntervals();
        int checked = -1;
        // If the stored value is not in the list, checked stays -1 and no entry is marked.
        for (int i = 0; i < intervals.length; i++) {
            if (intervals[i] == current) {
                checked = i;
            }
        }
        builder.setSingleChoiceItems(R.array.weather_refresh_intervals_entries, checked, (dialog, which) -> {
            mClickedIndex = which;
            // Reporting BUTTON_POSITIVE makes the base class pass true to onDialogClosed once the
            // dismiss completes.
            onClick(dialog, android.content.DialogInterface.BUTTON_POSITIVE);
            dialog.dismiss();
        });
        // There is no OK button; tapping an entry is the confirmation.
        builder.setPositiveButton(null, null);
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        if (!positiveResult || mClickedIndex < 0) {
            return;
        }
        WeatherRefreshIntervalPreference preference = (WeatherRefreshIntervalPreference) getPreference();
        long value = getIntervals()[mClickedIndex];
        if (preference.callChangeListener(value)) {
            preference.setValue(value);
        }
    }
}
