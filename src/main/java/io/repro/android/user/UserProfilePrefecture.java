package io.repro.android.user;

/**
 * Prefecture of residence of the standard user profile, in the order of the JIS X 0401 codes, so
 * that each constant's code is its ordinal plus one (HOKKAIDO 1 ... OKINAWA 47).
 */
public enum UserProfilePrefecture {
    /**
     * The order of the constants is the encoding: inserting, removing or reordering any of them
     * changes every code after it.
     */
    HOKKAIDO, AOMORI, IWATE, MIYAGI, AKITA, YAMAGATA, FUKUSHIMA,
    IBARAKI, TOCHIGI, GUNMA, SAITAMA, CHIBA, TOKYO, KANAGAWA,
    NIIGATA, TOYAMA, ISHIKAWA, FUKUI, YAMANASHI, NAGANO,
    GIFU, SHIZUOKA, AICHI, MIE,
    SHIGA, KYOTO, OSAKA, HYOGO, NARA, WAKAYAMA,
    TOTTORI, SHIMANE, OKAYAMA, HIROSHIMA, YAMAGUCHI,
    TOKUSHIMA, KAGAWA, EHIME, KOCHI,
    FUKUOKA, SAGA, NAGASAKI, KUMAMOTO, OITA, MIYAZAKI, KAGOSHIMA, OKINAWA;

    /**
     * Returns the JIS X 0401 code, 1 to 47.
     */
    public int getValue() {
        // For example, TOKYO is the 13th constant, ordinal 12, so its code is 13.
        return ordinal() + 1;
    }

    /**
     * Returns the prefecture of a JIS X 0401 code, or null for a number outside 1 to 47.
     */
    public static UserProfilePrefecture fromInt(int value) {
        UserProfilePrefecture[] all = values();
        // Codes 0 and 48 give null; 13 gives all[12], which is TOKYO.
        return value >= 1 && value <= all.length ? all[value - 1] : null;
    }
}
