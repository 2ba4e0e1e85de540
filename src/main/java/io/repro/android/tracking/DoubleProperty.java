package io.repro.android.tracking;

/**
 * A number argument of a standard event that may be left out. Created with a value it counts as
 * set; created without one, it does not.
 */
public final class DoubleProperty {
    private final boolean mIsSet;
    private final double mValue;

    public DoubleProperty() {
        mIsSet = false;
        // Unset properties read as 0, so callers must check isSet first.
        mValue = 0;
    }

    public DoubleProperty(double value) {
        mIsSet = true;
        mValue = value;
    }

    public boolean isSet() {
        return mIsSet;
    }

    public double getValue() {
        return mValue;
    }
}
