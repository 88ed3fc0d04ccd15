/*
 * Lists twelve filter operators: comparisons, LIKE and FULLTEXT matching, interval kinds and three
 * selection modes.
 */
package app.model.enums;

public enum FilterOperator {
    EQUAL_VALUE,
    LIKE,
    FULLTEXT,
    GREATER,
    LESS,
    GREATER_EQUAL,
    LESS_EQUAL,
    INTERVAL,
    PREDEFINED_INTERVAL,
    SELECTED_SINGLE,
    SELECTED_MULTIPLE,
    SELECTED_INVERS,
}
