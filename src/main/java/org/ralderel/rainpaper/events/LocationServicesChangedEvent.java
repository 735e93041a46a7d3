package org.ralderel.rainpaper.events;

/**
 * Event that is fired when location services are enabled or disabled. Also gives new state of
 * location updates.
 */
public class LocationServicesChangedEvent {

    private final boolean mIsLocationServicesEnabled;
    private final boolean mShouldRequestUpdates;

    public LocationServicesChangedEvent(boolean isLocationServicesEnabled, boolean shouldRequestUpdates) {
        mIsLocationServicesEnabled = isLocationServicesEnabled;
        mShouldRequestUpdates = shouldRequestUpdates;
    }

    public boolean isLocationServicesEnabled() {
        return mIsLocationServicesEnabled;
    }

    public boolean shouldRequestUpdates() {
        return mShouldRequestUpdates;
    }

}
