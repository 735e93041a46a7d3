package org.ralderel.rainpaper.events;

/**
 * Event reporting whether the location synchronizer obtained a valid location.
 */
public class SyncLocationObtainedEvent {

    private final boolean mIsLocationValid;

    /**
     * Created for both outcomes, so a receiver has to check isLocationValid.
     */
    public SyncLocationObtainedEvent(boolean isLocationValid) {
        mIsLocationValid = isLocationValid;
    }

    public boolean isLocationValid() {
        return mIsLocationValid;
    }

}
