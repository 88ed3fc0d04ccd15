package app.util;

import org.apache.commons.lang3.StringUtils;

/**
 * Joins values into one string and counts substrings; null input joins to null.
 */
public class ArrayFormatter {

    public static String join(Iterable<?> values, String separator) {
        return StringUtils.join(values, separator);
    }

    public static String join(Object[] values, String separator) {
        return StringUtils.join(values, separator);
    }

    public static int countOccurrences(String text, String part) {
        return StringUtils.countMatches(text, part);
    }
}
