/*
 * Sends one save request off the UI thread and delivers a SaveResult to a DataCallback. The
 * constructor builds the SaveRequest, doInBackground calls sendSave and returns the raw result,
 * and onPostExecute treats a Map result as success and passes on the request's saveResponse.
 */
package app.sync;

import android.os.AsyncTask;

import app.model.DataRepository;
import app.model.MetaObject2;
import app.model.SaveResult;
import app.net.request.SaveRequest;

import java.util.Map;

public class RequestTask extends AsyncTask<Void, Integer, Object> {

    public final DataCallback callback;
    public final SaveRequest request;

    @Override
    public Object doInBackground(Void... voids) {
        request.sendSave();
        return request.result;
    }

    @Override
    public void onPostExecute(Object result) {
        super.onPostExecute(result);
        // Any other result, including null or an exception object, is reported to the callback as
        // a failed SaveResult with a fixed network message.
        if (result != null && result instanceof Map) {
            callback.onDataLoaded(request, request.saveResponse);
        } else {
            SaveResult result1 = new SaveResult(null);
            result1.succeeded = false;
            result1.message = "NetworkException - please try again or contact your administrator";
            callback.onDataLoaded(request, result1);
        }
    }

    public RequestTask(DataRepository store, Map values, String metaObjectId, String key, boolean isLocal, MetaObject2 localObject, String modelId, DataCallback callback) {
        this.callback = callback;
        request = new SaveRequest(store, values, metaObjectId, key, isLocal, localObject, modelId);
    }
}
