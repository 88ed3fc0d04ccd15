/*
 * Syncs the local offline files with the server in the background. The name and SHA-512 hash of
 * each stored file go to the server in one POST, and the file entries in its answer are then
 * downloaded into the same offlineFiles directory. Progress is reported once per listed file as
 * (processed, total), and the listener's onDone follows on the UI thread whatever the outcome.
 */
package app.offline.files;

import android.os.AsyncTask;

import de.bralevel.dashface.DashfaceApplication;

import app.model.DataRepository;
import app.net.request.MapRequest;
import app.net.request.NetworkRequest2;
import app.util.AppUtils;
import app.util.StringHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Task that sends the hashes of the stored offline files to the server
 * and downloads the files listed in its answer.
 */
public class OfflineFilesSyncTask extends AsyncTask<Void, Integer, Object> {
    /**
     * Supplies the context whose files directory is scanned for the hashes, and is passed to the
     * MapRequest.
     */
    public final DataRepository client;
    /**
     * May be null; both callbacks check it before use.
     */
    public final OfflineProgressListener listener;

    public OfflineFilesSyncTask(DataRepository client, OfflineProgressListener listener) {
        this.client = client;
        this.listener = listener;
    }

    @Override
    public Object doInBackground(Void... params) {
        //Send list with values and their hashes to the server
        HashMap<String, String> values = new HashMap<>();
        File dirFile = new File(client.context.getFilesDir() + File.separator
                + "offlineFiles" + File.separator);
        if (dirFile.exists()) {
            // A file whose hashing throws is logged and left out of the map, so its entry is never
            // sent.
            for (File fch : dirFile.listFiles()) {
                try {
                    String hash = AppUtils.fileSha512(fch);
                    values.put(fch.getName(), hash);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        MapRequest req = new MapRequest(client, values);
        try {
            JSONArray fileData = new JSONArray();
            for (Map.Entry<String, String> entry : req.values.entrySet()) {
                JSONObject item = new JSONObject();
                try {
                    item.put("Key", entry.getKey());
                    item.put("Value", entry.getValue());
                    fileData.put(item);
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
            // The request body carries the group id, the name/hash pairs as an array of Key/Value
            // objects, and a fixed client type of 2.
            req.params.put("groupId", req.app.config.groupId);
            req.params.put("fileData", fileData);
            req.params.put("clientType", 2);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        // Runs on the background thread, and req.result is read only after this call.
        req.post(req.app.config.getServiceUrl(), "smartCRM/files", 0);

        Object result = req.result;
        // Any non-Map result, such as a failed request, skips the download phase entirely, so no
        // progress is published.
        if (result instanceof Map) {
            Map<String, Object> body = (Map<String, Object>) result;
            ArrayList<OfflineFile> files = new ArrayList<>();
            if (body != null) {
                // Each map in LoadFilesResult becomes an OfflineFile, using its Name and URL keys.
                List<Map<String, Object>> set =
                        (List<Map<String, Object>>) body.get("LoadFilesResult");
                if (set != null) {
                    for (int i = 0; i < set.size(); i++) {
                        Map<String, Object> node = set.get(i);
                        OfflineFile file = new OfflineFile(node);
                        files.add(file);
                    }
                }
            }
            String dir = DashfaceApplication.instance.getApplicationContext().getFilesDir()
                    + File.separator + "offlineFiles" + File.separator;
            File vfile = new File(dir);
            if (!vfile.exists()) {
                vfile.mkdirs();
            }
            //Load each file
            for (int i = 0; i < files.size(); i++) {
                OfflineFile current = files.get(i);
                NetworkRequest2 dwn = new NetworkRequest2(NetworkRequest2.HttpMethod.GET, current.url);
                byte[] bytes = null;
                try {
                    // A download that throws leaves bytes null, so that file is not written, but
                    // its progress step is still published below.
                    dwn.executeWithRetry(null, 0);
                    bytes = dwn.body;
                } catch (Exception ex) {
                    // a failed download skips writing this file, progress is still reported
                }
                if (bytes != null) {
                    String finalDir = StringHelper.newBuilder(dir).append(current.name).toString();
                    File file = new File(finalDir);
                    try {
                        String basePath = vfile.getCanonicalPath() + File.separator;
                        // Canonical paths resolve names such as "../x" to their real location. A
                        // target outside the offlineFiles directory throws here, is logged by the
                        // catch below, and that file is skipped.
                        if (!file.getCanonicalPath().startsWith(basePath)) {
                            throw new IOException("Invalid file name: " + current.name);
                        }
                        if (!file.exists()) {
                            file.createNewFile();
                        }
                        // An existing file is overwritten from the start, and closing in finally
                        // releases the stream even when the write fails.
                        FileOutputStream stream = new FileOutputStream(file);
                        try {
                            stream.write(bytes);
                            stream.flush();
                        } finally {
                            stream.close();
                        }
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
                // Reports after each attempt, written or not; with three listed files the values
                // are (1,3), (2,3), (3,3).
                publishProgress(i + 1, files.size());
            }
        }

        return null;
    }

    /**
     * Passes the number of processed files and the total count to the listener.
     */
    @Override
    public void onProgressUpdate(Integer... values) {
        if (listener != null) {
            listener.onProgress(values[0], values[1]);
        }
    }

    /**
     * Informs about done operation.
     */
    @Override
    public void onPostExecute(Object result) {
        // Called after doInBackground, which always returns null, so completion is signalled even
        // when nothing was downloaded.
        if (listener != null) {
            listener.onDone();
        }
    }
}
