package io.repro.android.user;

/**
 * Gender of the standard user profile, coded as in ISO/IEC 5218.
 */
public enum UserProfileGender {
    UNKNOWN(0),
    MALE(1),
    FEMALE(2),
    /**
     * The codes follow the standard rather than the ordinal, so NOT_APPLICABLE is 9. fromInt gives
     * null for 3 to 8.
     */
    NOT_APPLICABLE(9);

    private final int mValue;

    UserProfileGender(int value) {
        mValue = value;
    }

    /**
     * Returns the ISO/IEC 5218 code.
     */
    public int getValue() {
        return mValue;
    }

    /**
     * Returns the gender of an ISO/IEC 5218 code, or null for any other number.
     */
    public static UserProfileGender fromInt(int value) {
        // A linear scan is enough for four constants; any unlisted code falls through to null.
        for (UserProfileGender gender : values()) {
            if (gender.mValue == value) return gender;
        }
        return null;
    }
}
