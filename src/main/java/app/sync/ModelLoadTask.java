/*
 * Sends a delete request for the given keys of one meta object in the background, then reports a
 * SaveResult to the callback on the UI thread. The DeleteRequest is built in the constructor and
 * read again in onPostExecute for its deleteResult.
 */
package app.sync;

import android.os.AsyncTask;

import app.model.DataRepository;
import app.model.SaveResult;
import app.net.request.DeleteRequest;

import java.util.Map;

/**
 * ASYNC TASK
 * Führt die Löschanfrage aus und meldet das Ergebnis
 */
public class ModelLoadTask extends AsyncTask<Void, Integer, Object> {
    public final ModelCallback callback;
    public final DeleteRequest model;

    public ModelLoadTask(DataRepository database, Map keys, String metaObjectId, ModelCallback callback) {
        this.callback = callback;
        model = new DeleteRequest(database, keys, metaObjectId);
    }

    @Override
    public Object doInBackground(Void... params) {
        model.sendDelete();
        return model.result;
    }

    @Override
    public void onPostExecute(Object result) {
        super.onPostExecute(result);
        SaveResult deleteResult;
        // A null or non-map result, or a missing deleteResult, is reported as a failed SaveResult
        // with an empty message. This way the callback never receives a null result.
        if(result == null || !(result instanceof Map) || (deleteResult = model.deleteResult) == null){
            deleteResult = new SaveResult(null);
            deleteResult.succeeded = false;
            deleteResult.message = "";
        }
        callback.onModelLoaded(model, deleteResult);
    }
}
