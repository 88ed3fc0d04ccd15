/*
 * Names seven field types, STRING through SORT; the trailing comma adds nothing.
 */
package app.model.enums;

public enum FieldType {
    STRING,
    NUMERIC,
    KEY,
    DATETIME,
    BOOL,
    APT,
    SORT,
}
