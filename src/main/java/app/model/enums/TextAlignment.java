/*
 * Names three text alignments, LEFT, CENTER and RIGHT, in that ordinal order.
 */
package app.model.enums;

public enum TextAlignment {
    LEFT, CENTER, RIGHT,
}
