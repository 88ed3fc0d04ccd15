/*
 * Reloads view definitions from the service. onPreExecute, on the UI thread, first clears the
 * search cache, the sync-related preferences and the cached logo file. doInBackground then posts
 * the request, rebuilds store.rootViews and store.views from "LoadViewsResult" and saves that raw
 * list as metaViews.json. onPostExecute stamps LastSynchDate and reports through Callback.
 */
package f.a.a.m2.sync;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.bralevel.dashface.DashfaceApplication;

import app.util.AppUtils;
import app.model.DataRepository;
import app.model.ViewDefinition;
import app.net.request.ConfigRequest;
import ui.callbacks.ProgressListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class ConfigTask extends AsyncTask<Void, Integer, Object> {
    public final DataRepository store;
    public final Callback callback;
    public final ConfigRequest request;

    public ConfigTask(DataRepository store, ProgressListener listener, Callback callback) {
        this.request = new ConfigRequest(store);
        // Unlike AggregationTask, a null listener is assigned as well.
        this.request.progress = listener;
        this.store = store;
        this.callback = callback;
    }

    @Override
    public void onPreExecute() {
        Log.d("Config", "onPreExecute");

        store.searchResults = new HashMap<>();

        File searchCacheFile = store.app.getFileStreamPath("searchCache.archive");
        if (searchCacheFile.exists()) {
            searchCacheFile.delete();
        }

        SharedPreferences sharedSettings = PreferenceManager.getDefaultSharedPreferences(store.context);
        SharedPreferences.Editor editor = sharedSettings.edit();
        editor.remove("LastDownloadSyncDateString");
        editor.remove("SYNC_RUNNING");
        editor.remove("LastDownloadSyncSucceed");
        editor.remove("LastSynchDate");
        // commit writes synchronously, so the removals are on disk before the background work
        // starts.
        editor.commit();

        String groupId = store.config.clientId;
        // The logo name comes from clientId; clientId "42" gives logo_42.png in the files
        // directory.
        String aFileNameTmp = String.format("logo_%s.png", groupId);
        String aFilePathTmp = String.format("%s%s%s", DashfaceApplication.instance.getFilesDir(), File.separator, aFileNameTmp);
        File file = new File(aFilePathTmp);
        if (file.exists()) {
            file.delete();
        }

    }

    @Override
    public Object doInBackground(Void... voids) {
        Log.d("Config", "doInBackground start");

        // A JSONException is only logged, and the request is still posted with whatever parameters
        // were set.
        try {
            request.params.put("languageKey", AppUtils.getLocaleTag());
            request.params.put("groupId", request.app.config.groupId);
            request.params.put("userId", request.app.config.userId);
            request.params.put("clientType", 2);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        request.post(request.app.config.getServiceUrl(), "smartCRM/root", 0);

        Log.d("Config", "doInBackground response");

        Object result = request.result;

        // Failures return before the store is touched, so the existing views survive a failed
        // request.
        if (result == null || result instanceof Exception) {
            return result;
        }

        // Clearing empties the old collections for anyone still holding them, and fresh ones
        // replace them. This happens even when the response has no "LoadViewsResult", which leaves
        // them empty.
        if (store.rootViews != null) {
            store.rootViews.clear();
        }
        if (store.views != null) {
            store.views.clear();
        }
        store.rootViews = new ArrayList<>();
        store.views = new HashMap<>();

        // Any result that is neither an Exception nor a Map throws ClassCastException here. A null
        // result returns above, before the views are cleared.
        Map resultMap = (Map) result;

        List<ViewDefinition> views = null;

        Log.d("Config", "initMetaViews");

        if (resultMap != null) {
            List viewsInfo = (List) resultMap.get("LoadViewsResult");

            if (viewsInfo != null) {
                views = new ArrayList<ViewDefinition>();
                for (int i = 0; i < viewsInfo.size(); i++) {
                    // Each list entry must be a Map or the cast throws.
                    Map viewInfo = (Map) viewsInfo.get(i);
                    views.add(new ViewDefinition(viewInfo));
                }
            }
        }

        Log.d("Config", "initMetaViews fertig");

        if (views != null) {
            store.setViews(views);

            Log.d("Config", "saveMetaViews");

            if (resultMap != null) {
                // The raw server list is serialized rather than the ViewDefinition objects, so the
                // file keeps the response shape.
                List savedViews = (List) resultMap.get("LoadViewsResult");

                if (savedViews != null) {
                    ObjectMapper mapper = new ObjectMapper();
                    try {
                        String path = String.format("%s%s%s", store.context.getFilesDir(), File.separator, "metaViews.json");
                        mapper.writeValue(new File(path), savedViews);
                    } catch (JsonGenerationException | JsonMappingException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            Log.d("Config", "saveMetaViews fertig");
        }

        return result;
    }

    @Override
    public void onPostExecute(Object result) {
        super.onPostExecute(result);

        if (result == null) {
            // A null result reports failure with an empty message.
            callback.onResult(false, "");
            return;
        }
        if (result instanceof Exception) {
            Exception ex = (Exception) result;
            callback.onResult(false, ex.getLocalizedMessage());
            return;
        }

        SharedPreferences sharedSettings = PreferenceManager.getDefaultSharedPreferences(store.context);
        SharedPreferences.Editor editor = sharedSettings.edit();
        Calendar aCal = Calendar.getInstance();

        // The sync time is stored as epoch milliseconds, and only on success.
        editor.putLong("LastSynchDate", aCal.getTimeInMillis());
        editor.commit();


        callback.onResult(true, "");
    }

    public interface Callback {
        void onResult(boolean valid, String error);
    }
}
