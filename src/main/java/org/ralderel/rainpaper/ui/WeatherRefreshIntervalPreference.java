/*
 * Holds the refresh interval in milliseconds as a long preference. The dialog fragment edits it,
 * and setValue stores the value and refreshes the view without calling the change listener.
 */
package org.ralderel.rainpaper.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

import org.ralderel.rainpaper.utils.TimeUtils;

/**
 * The weather refresh interval in milliseconds, stored as a long; the change listener receives a
 * Long.
 */
public class WeatherRefreshIntervalPreference extends DialogPreference {
    private long mValue;

    public WeatherRefreshIntervalPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // The XML default is a string parsed as a long in milliseconds; text that is not a number
        // throws NumberFormatException.
        return Long.parseLong(a.getString(index));
    }

    @Override
    protected void onSetInitialValue(Object defaultValue) {
        // With no XML default, the fallback is 15 minutes, which is 900,000 ms.
        mValue = getPersistedLong(defaultValue == null ? TimeUtils.minutesToMilliseconds(15) : (Long) defaultValue);
    }

    public long getValue() {
        return mValue;
    }

    public void setValue(long value) {
        mValue = value;
        persistLong(value);
        notifyChanged();
    }
}
