package app.util;

/**
 * String building shortcuts used across the app.
 */
public class StringHelper {

    public static String concat(String first, String second) {
        return first + second;
    }

    public static String append(String text, String suffix) {
        return text + suffix;
    }

    public static StringBuilder newBuilder(String start) {
        return new StringBuilder(start);
    }

    public static StringBuilder builder(String start) {
        return newBuilder(start);
    }

    /** Appends separator and name to the path in builder and returns the whole path. */
    public static String appendPath(StringBuilder builder, String separator, String name) {
        return builder.append(separator).append(name).toString();
    }
}
