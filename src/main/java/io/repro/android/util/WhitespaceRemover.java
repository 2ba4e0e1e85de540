package io.repro.android.util;

/**
 * Strips the whitespace that users type around names by mistake.
 */
public final class WhitespaceRemover {

    /**
     * What the text names.
     */
    public enum TargetType {
        /** A custom event name: whitespace at either end is removed, inner whitespace is kept. */
        CustomEventName
    }

    private WhitespaceRemover() {
    }

    /**
     * Removes leading and trailing whitespace, including Unicode spaces such as the no-break and
     * ideographic (full-width) space. For example, "\u3000cart open " gives "cart open".
     *
     * @return the stripped text, or null for null.
     */
    public static String remove(String text, TargetType type) {
        if (text == null) return null;
        int start = 0;
        int end = text.length();
        while (start < end && isWhitespace(text.charAt(start))) start++;
        while (end > start && isWhitespace(text.charAt(end - 1))) end--;
        // All-whitespace text leaves start equal to end and gives the empty string, not null.
        return text.substring(start, end);
    }

    private static boolean isWhitespace(char c) {
        // isWhitespace misses no-break spaces and isSpaceChar misses tabs and line breaks, so both
        // checks are needed.
        return Character.isWhitespace(c) || Character.isSpaceChar(c);
    }
}
