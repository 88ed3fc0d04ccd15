/*
 * Runs a sync check for one meta object off the UI thread. doInBackground builds a
 * CheckSyncRequest carrying the user, device, meta object, device data and locale, posts it to the
 * checksync service, and deletes each offline object listed in the request's pendingEntries.
 * onPostExecute then passes that same request to the listener, with surplus always false. The
 * fields are set once in the constructor and read by both steps.
 */
package app.sync;

import android.os.AsyncTask;

import app.util.AppUtils;
import app.model.DataRepository;
import app.net.request.CheckSyncRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.offline.sync.OfflineSyncManager;

/**
 * ASYNC TASK
 * Prüft den Sync-Status am Server und löscht die gemeldeten Objekte lokal
 */
public class CheckSyncTask extends AsyncTask<Void, Void, Object> {
    public final DataRepository database;
    public final String metaObjectId;
    public final Map<String, String> deviceData;
    public final SyncResultListener listener;

    public CheckSyncTask(DataRepository database, String metaObjectId, Map<String, String> deviceData, SyncResultListener listener) {
        this.database = database;
        this.metaObjectId = metaObjectId;
        this.deviceData = deviceData;
        this.listener = listener;
    }

    @Override
    public Object doInBackground(Void... params) {
        CheckSyncRequest request = new CheckSyncRequest(database);
        request.metaObjectId = metaObjectId;
        request.values = deviceData;

        // Gerätedaten als Key/Value-Liste
        JSONArray values = new JSONArray();
        // Each map entry becomes an object with "Key" and "Value". An entry whose put fails is
        // logged and left out, and the remaining entries are still sent.
        for (Map.Entry<String, String> entry : request.values.entrySet()) {
            JSONObject value = new JSONObject();
            try {
                value.put("Key", entry.getKey());
                value.put("Value", entry.getValue());
                values.put(value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        try {
            request.params.put("userId", request.app.config.userId);
            request.params.put("deviceId", AppUtils.getAndroidId());
            request.params.put("metaObjectId", request.metaObjectId);
            request.params.put("deviceData", values);
            request.params.put("languageKey", AppUtils.getLocaleTag());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Starting from an empty map means that if the post adds no entries, the delete loop below
        // does nothing.
        request.pendingEntries = new HashMap<>();

        request.post(request.app.config.getServiceUrl(), "smartCRM/checksync", 0);

        // The map key is the object key, and the value goes where other callers of
        // deleteOfflineObject pass the meta object id.
        for (String key : request.pendingEntries.keySet()) {
            String customerKey = request.pendingEntries.get(key);
            OfflineSyncManager.deleteOfflineObject(customerKey, key);
        }

        // The request itself is returned so that onPostExecute can cast it back and hand it to the
        // listener.
        return request;
    }

    @Override
    public void onPostExecute(Object result) {
        CheckSyncRequest request = (CheckSyncRequest) result;
        if (listener != null) {
            listener.onSyncResult(request, metaObjectId, false);
        }
    }
}
