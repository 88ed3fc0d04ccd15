/*
 * Names four sync states: NOTHING, SENT_COMMANDS, RECEIVED_VALUES and SENT_AND_RECEIVED.
 */
package app.model.enums;

public enum SyncState {
    NOTHING,
    SENT_COMMANDS,
    RECEIVED_VALUES,
    SENT_AND_RECEIVED
}
