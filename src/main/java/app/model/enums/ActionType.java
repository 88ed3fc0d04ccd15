/*
 * Enumerates eleven action kinds, NONE through SETREF, whose declaration order fixes their
 * ordinals.
 */
package app.model.enums;

public enum ActionType {
    NONE,
    MAIL,
    INET,
    CALL,
    SUBVIEW,
    ADD,
    DATEPICKER,
    SELECT,
    EDIT,
    GEOLOCATION,
    SETREF
}
