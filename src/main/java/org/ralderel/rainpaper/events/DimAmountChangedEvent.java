package org.ralderel.rainpaper.events;

/**
 * Event that is fired when the current dim amount is changed.
 */
public class DimAmountChangedEvent {

    private final double mNewAmount;

    /**
     * The new amount is stored as given, with no range check.
     */
    public DimAmountChangedEvent(double newAmount) {
        mNewAmount = newAmount;
    }

    public double getNewAmount() {
        return mNewAmount;
    }

}
