package org.ralderel.rainpaper.api;

import android.content.ComponentName;
import android.graphics.drawable.Drawable;

/**
 * Information about a background source.
 */
public class BackgroundSourceInfo {
    /**
     * Plain holder. Every field is set once in the constructor and has no setter. Arguments are
     * not checked, so any getter may return null.
     */
    private Drawable mIcon;
    private String mName;
    private ComponentName mSettingsActivity;

    /**
     * Create a new object to describe a background source.
     *
     * @param name The name of the background source.
     * @param settingsActivity The activity to configure the background source.
     * @param icon An icon to represent the background source.
     */
    public BackgroundSourceInfo( String name, ComponentName settingsActivity, Drawable icon ) {
        mName = name;
        mSettingsActivity = settingsActivity;
        mIcon = icon;
    }

    public Drawable getIcon() {
        return mIcon;
    }

    public String getName() {
        return mName;
    }

    public ComponentName getSettingsActivity() {
        return mSettingsActivity;
    }
}
