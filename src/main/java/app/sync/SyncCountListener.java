/*
 * Callback that receives the number of objects synchronised for a meta object id.
 */
package app.sync;

public interface SyncCountListener {
    void onSyncCount(int count, String metaObjectId);
}
