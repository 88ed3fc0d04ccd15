package app.model;

import app.model.enums.DlcStatus;

/**
 * superclass for {@link MetaObject}
 * this class holds state of sync object
 */
public class SyncState {

    // current state of this object
    public DlcStatus status;

    // activity flag, cleared when a sync ends
    public boolean active;

    // message describing the last sync result
    public String message;

    // reset hook, does nothing by default
    public void reset() {}
}
