/*
 * Names four update statuses prefixed DLC_Status_UP_: Neutral, Success, InProgress and Failed.
 */
package app.model.enums;

public enum DlcUpdateStatus {
    DLC_Status_UP_Neutral,
    DLC_Status_UP_Success,
    DLC_Status_UP_InProgress,
    DLC_Status_UP_Failed,
}
