/*
 * Stand-in for the colour-picker library's dialog (see ColorPreference): one slider for each of
 * alpha, red, green and blue; OK passes the colour to the preference's change listener and stores
 * it.
 */
package com.rarepebble.colorpicker;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import androidx.preference.PreferenceDialogFragmentCompat;

public class ColorPreferenceFragment extends PreferenceDialogFragmentCompat {
    private final SeekBar[] mChannels = new SeekBar[4];

    public static ColorPreferenceFragment newInstance(String key) {
        ColorPreferenceFragment fragment = new ColorPreferenceFragment();
        Bundle args = new Bundle(1);
        args.putString(ARG_KEY, key);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected View onCreateDialogView(Context context) {
        int color = ((ColorPreference) getPreference()).getColor();
        int[] values = {Color.alpha(color), Color.red(color), Color.green(color), Color.blue(color)};
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        // This stub always shows an alpha slider and reads none of the preference's attributes,
        // unlike the library, which hides alpha when colorpicker_showAlpha is false.
        for (int i = 0; i < mChannels.length; i++) {
            mChannels[i] = new SeekBar(context);
            mChannels[i].setMax(255);
            mChannels[i].setProgress(values[i]);
            layout.addView(mChannels[i]);
        }
        return layout;
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        if (!positiveResult) {
            return;
        }
        int color = Color.argb(mChannels[0].getProgress(), mChannels[1].getProgress(),
                mChannels[2].getProgress(), mChannels[3].getProgress());
        ColorPreference preference = (ColorPreference) getPreference();
        if (preference.callChangeListener(color)) {
            preference.setColor(color);
        }
    }
}
