package io.repro.android.tracking;

/**
 * A string argument of a standard event that may be left out. Created with a value, even null,
 * it counts as set; created without one, it does not.
 */
public final class StringProperty {
    private final boolean mIsSet;
    private final String mValue;

    public StringProperty() {
        mIsSet = false;
        // getValue gives null both when unset and when set to null; only isSet tells them apart.
        mValue = null;
    }

    public StringProperty(String value) {
        mIsSet = true;
        mValue = value;
    }

    public boolean isSet() {
        return mIsSet;
    }

    public String getValue() {
        return mValue;
    }
}
