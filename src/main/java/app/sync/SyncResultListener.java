/*
 * Callback that receives a finished sync request, its meta object id, and whether the local store
 * held more objects than the server expects.
 */
package app.sync;

import app.net.request.BaseRequest;

public interface SyncResultListener {
    void onSyncResult(BaseRequest request, String key, boolean surplus);
}
