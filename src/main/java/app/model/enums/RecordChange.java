/*
 * Names three record change kinds: NONE, DELETE and INSERT.
 */
package app.model.enums;

public enum RecordChange {
    NONE,
    DELETE,
    INSERT,
}
