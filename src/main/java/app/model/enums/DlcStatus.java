/*
 * Lists eight DlcStatus values, each prefixed DLC_Status_, with Unknown at ordinal zero.
 */
package app.model.enums;

public enum DlcStatus {
    DLC_Status_Unknown,
    DLC_Status_New,
    DLC_Status_Changed,
    DLC_Status_Unchanged,
    DLC_Status_InProgress,
    DLC_Status_SaveToDB,
    DLC_Status_Check,
    DLC_Status_Binary
}
