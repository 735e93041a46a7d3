/*
 * Shows a stored float as a SeekBar with STEPS positions. onSetInitialValue reads the value from
 * storage or from the XML default, and onBindViewHolder displays it. Every user drag goes through
 * setProgress, which asks the change listener, stores the float and requests a rebind.
 */
package org.ralderel.rainpaper.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.SeekBar;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import org.ralderel.rainpaper.R;

/**
 * A slider for a float from 0 to 1, stored with persistFloat; the change listener receives a
 * Float.
 */
public class SeekBarPreference extends Preference {
    /**
     * Sets the slider's resolution: 0.4567 shows as round(456.7) = 457 and reads back as 0.457.
     */
    private static final int STEPS = 1000;

    private float mProgress;

    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutResource(R.layout.preference_seekbar);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getFloat(index, 0f);
    }

    @Override
    protected void onSetInitialValue(Object defaultValue) {
        // The persisted float wins; the default is used only when nothing is stored yet.
        mProgress = getPersistedFloat(defaultValue == null ? 0f : (Float) defaultValue);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        SeekBar seekBar = (SeekBar) holder.findViewById(R.id.seekbar);
        seekBar.setMax(STEPS);
        seekBar.setProgress(Math.round(mProgress * STEPS));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // Only user moves are handled, so the setProgress call made while binding does not
                // feed back into the listener.
                if (fromUser) {
                    setProgress(progress / (float) STEPS);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
    }

    public float getProgress() {
        return mProgress;
    }

    /** Sets the value through the change listener, which may refuse it. */
    public void setProgress(float progress) {
        setProgress(progress, true);
    }

    /**
     * @param notify false sets the value without calling the change listener
     */
    public void setProgress(float progress, boolean notify) {
        // A refused value leaves both mProgress and storage unchanged.
        if (notify && !callChangeListener(progress)) {
            return;
        }
        mProgress = progress;
        persistFloat(progress);
        // Triggers a rebind so the slider shows the accepted value.
        notifyChanged();
    }
}
