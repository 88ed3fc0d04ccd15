package app.util;

/**
 * This class saves some static strings
 */
public class StringConstants {

    /**
     * Not final, so any code may reassign it at runtime.
     */
    public static String defaultText = "";
}
