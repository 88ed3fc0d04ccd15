/*
 * Names four cell styles; the trailing comma after SUBTITLE adds no constant.
 */
package app.model.enums;

public enum CellStyle {
    DEFAULT,
    VALUE1,
    VALUE2,
    SUBTITLE,
}
