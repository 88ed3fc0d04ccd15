/*
 * Single-method callback that receives a string to report.
 */
package app.scripting;

public interface ErrorReporter {
    void report(String string);
}
