/*
 * Stand-in for the colour-picker library that the registry does not serve: only the members that
 * Rainpaper calls. A preference that stores an ARGB colour as an int; ColorPreferenceFragment is
 * its dialog.
 */
package com.rarepebble.colorpicker;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

public class ColorPreference extends DialogPreference {
    private int mColor;

    public ColorPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getColor(index, 0xff000000);
    }

    @Override
    protected void onSetInitialValue(Object defaultValue) {
        mColor = getPersistedInt(defaultValue == null ? 0xff000000 : (Integer) defaultValue);
    }

    public int getColor() {
        return mColor;
    }

    public void setColor(int color) {
        mColor = color;
        persistInt(color);
        notifyChanged();
    }
}
