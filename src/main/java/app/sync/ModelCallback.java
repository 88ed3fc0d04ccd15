/*
 * Callback that receives a finished DeleteRequest together with the SaveResult for its outcome.
 */
package app.sync;

import app.model.SaveResult;
import app.net.request.DeleteRequest;

public interface ModelCallback {
    void onModelLoaded(DeleteRequest model, SaveResult result);
}
