/*
 * Carries one update-sequence row from where it is read to where it is written. The constructor
 * stores its six values in public, mutable fields exactly as given, with no checks, defaults or
 * conversions, so a null string stays null.
 */
package app.model.update;

/**
 * One row of dashfaceUpdateSequence, as ClearDataTask copies it into the upload backup database.
 */
public class UpdateSequenceEntry {
    public String metaObjectName;
    public long referenceRowId;
    public String primaryKey;
    public String created;
    public String changed;
    public boolean clientCreated;

    public UpdateSequenceEntry(String metaObjectName, long referenceRowId, String primaryKey, String created, String changed, boolean clientCreated) {
        this.metaObjectName = metaObjectName;
        this.referenceRowId = referenceRowId;
        this.primaryKey = primaryKey;
        this.created = created;
        this.changed = changed;
        this.clientCreated = clientCreated;
    }
}
