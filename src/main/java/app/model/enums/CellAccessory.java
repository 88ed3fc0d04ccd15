/*
 * Lists fifteen cell accessory kinds; the blank lines group them visually but do not change
 * ordinals.
 */
package app.model.enums;

public enum CellAccessory {
    NONE,
    DISCLOSURE_INDICATOR,
    DETAIL_DISCLOSURE_BUTTON,

    CHECKMARK,
    BARCODE,

    ACCEPT,
    HELP,
    REFRESH,
    REMOVE,

    LOCATION,
    CALL,
    MAIL,
    INET,
    RS232,
    BLUETOOTH

}
