/*
 * Callback that receives a finished SaveRequest together with its SaveResult.
 */
package app.sync;

import app.model.SaveResult;
import app.net.request.SaveRequest;

public interface DataCallback {
    void onDataLoaded(SaveRequest model, SaveResult result);
}
