/*
 * Downloads every package of one meta object in a background loop. Each package's objects are
 * saved either to the meta object's own offline table or to the shared offline store, and their
 * binary files are optionally downloaded. The constructor can snapshot the keys of locally stored
 * server objects. syncPackages strikes out each key it sees, and the keys left over after a
 * complete, uncancelled run are deleted. Progress goes through publishProgress to
 * onProgressUpdate, which broadcasts it via the model. onPostExecute aborts the wider sync after
 * an error and reports the total object count to the listener.
 */
package app.sync;

import android.os.AsyncTask;
import android.util.Log;

import de.bralevel.dashface.DashfaceApplication;

import ui.callbacks.Resettable;
import app.model.DataRepository;
import app.model.MetaField;
import app.model.MetaObject;
import app.model.MetaObject2;
import app.net.request.RequestSyncRequest;
import app.backup.database.OfflineObjectWriter;
import app.aggregation2.BinaryDetailRow;
import app.download.binary.FileQueue;
import app.offline.sync.OfflineSyncManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * ASYNC TASK
 * Synchronisiert über alle Pakete (Offset)
 * und speichert die Ergebnisse
 */
public class PackageSyncTask extends AsyncTask<Void, Integer, Integer> {

    public final MetaObject model;
    public final DataRepository database;
    public final SyncCountListener listener;
    public final OfflineObjectWriter objectStore;
    /**
     * Passed unchanged to both save paths in syncPackages.
     */
    public final boolean replaceExisting;

    public final String metaObjectId;
    /**
     * Holds the request currently in flight so that onCancelled can cancel it.
     */
    public RequestSyncRequest syncRequest = null;
    public List<String> localKeys;
    /**
     * Set on the background thread when retries run out or a save throws, and read in
     * onPostExecute to abort the sync.
     */
    public boolean hadError = false;

    /**
     * With loadKeys, collects the keys of local objects. Any key not seen in a synced package is
     * deleted after a complete, uncancelled loop. Without it, nothing is deleted.
     */
    public PackageSyncTask(MetaObject model, SyncCountListener listener, DataRepository database, boolean replaceExisting, boolean loadKeys) {
        metaObjectId = model.metaObjectId;
        this.model = model;
        this.listener = listener;
        this.database = database;
        this.replaceExisting = replaceExisting;
        objectStore = new OfflineObjectWriter(this.database);

        if (loadKeys) {
            if(model.isOfflineCapable()){
                // Only rows with isClientCreated = 0 are collected, so objects created on the
                // device never become deletion candidates.
                String sql = String.format("SELECT [%s] FROM [%s]%s", model.getKeyField().name, model.name, " WHERE isClientCreated = 0");
                localKeys = objectStore.queryStringList(sql, null);
            }else{
                SQLiteDatabase db = OfflineSyncManager.database;
                // The shared store is opened first if it is missing or closed, because the query
                // below reads from it.
                if (db == null || !db.isOpen()) {
                    OfflineSyncManager.openDatabase();
                }
                localKeys = OfflineSyncManager.queryStrings("SELECT primaryKey FROM offlineObject WHERE metaObjectId = ?", new String[]{ metaObjectId });
            }
        }
    }

    @Override
    public Integer doInBackground(Void... params)
    {
        return syncPackages();
    }

    @Override
    public void onProgressUpdate(Integer... values)
    {
        // Progress Overlay

        double cPro = 100.0 * (values[0] + 1);
        // The value is the share of packages finished. For example, with checkedCount 4 and value
        // 1, the result is 100 × 2 / 4 = 50.
        float pro = (float) (cPro / model.checkedCount);

        model.broadcastProgress(pro, values[0], model.checkedCount);

        // Either the last package or an empty model triggers the sync-done broadcast.
        boolean syncDone = values[0] + 1 == model.checkedCount;
        if(syncDone || model.checkedCount == 0){
            model.broadcastSyncDone();
        }
    }

    @Override
    public void onPostExecute(Integer result)
    {
        if(hadError){
            OfflineSyncManager.abortSync(DataRepository.instance.context);
        }

        // A null result is reported to the listener as zero objects.
        if(result == null){
            if(listener != null){
                listener.onSyncCount(0, metaObjectId);
            }
            return;
        }

        if(listener != null){
            listener.onSyncCount(result, metaObjectId);
        }
    }

    @Override
    public void onCancelled()
    {
        // Only the in-flight request is cancelled. The loop itself stops at its next isCancelled
        // check.
        System.out.println("cancelled Task");

        if(syncRequest != null){
            syncRequest.cancel();
        }
    }

    /**
     * Paketevorgang - wird durch doInBackground ausgeführt
     */
    public Integer syncPackages()
    {
        RequestSyncRequest sync;
        // count is the number of packages, and index is the package offset sent to the server.
        // the check stores the packet count in pageCount
        model.checkedCount = model.pageCount;
        int count = model.checkedCount;
        int total = 0;
        // progres counting starts at 0
        Integer progress = 0;
        Log.i("SYNC", "Start SYNC: " + model.name);
        Log.i("SYNC", "Pakete: -> " + count);
        // A single progress update with index 0 lets onProgressUpdate see checkedCount 0 and
        // broadcast that the sync is done.
        if (count == 0)
        {
            // Progress tracking starts from 0, update epmty models
            this.publishProgress(progress);

            return 0;
        }

        // index wird 0 gesetzt => Offset
        int index = 0;
        int retry = 0;

        while (index < count && !isCancelled())
        {
            // retryCount receives the current package index, not the number of retries.
            model.retryCount = index;

            sync = new RequestSyncRequest(database, metaObjectId, index);
            syncRequest = sync;
            sync.metaObjectId = metaObjectId;
            sync.sendRequestSync();
            if (sync.result instanceof Exception)
            {
                // Fehler
                Log.i("SYNC", "Sync Exception bei MetaObjekt: " + model.name + "; Retry-Count: " + retry);
                Log.i("SYNC", String.valueOf(((Exception) sync.result).getLocalizedMessage()));
                // retry values 0 to 4 each lead to a 5-second wait and another attempt at the same
                // package, so a package gets six attempts in total. A success resets the counter.
                if (retry >= 5)
                {
                    this.hadError = true;
                    // Shrinking checkedCount to index + 1 makes the published index read as 100%
                    // and triggers the done broadcast. For example, failing on package 2 gives
                    // checkedCount 3 and progress 3/3. The task then returns early, so local keys
                    // are not deleted and the closing request is not sent.
                    model.checkedCount = index + 1;

                    progress = index;
                    this.publishProgress(progress);
                    return total;
                }
                else
                {
                    try
                    {
                        Thread.sleep(5000);
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                    retry++;
                    // The decrement cancels out the index++ at the end of the loop, so the same
                    // package is requested again.
                    index--;
                }
            }
            else
            {
                retry = 0;
                DataRepository d = DashfaceApplication.instance.getDataStore();

                // Templates are reloaded for every package, so the meta object is looked up fresh
                // each time.
                d.loadTemplates();
                MetaObject meta = d.templates.get(this.metaObjectId);
                // A skipped package still publishes progress. Its keys are unknown, so no local
                // objects are deleted after the loop.
                if( meta == null){
                    localKeys = null;
                    this.publishProgress(index);
                    index++;
                    continue;
                }

                MetaField keyField = meta.getKeyField();
                if (keyField == null)
                {
                    // ohne Schlüsselfeld wird das Paket übersprungen
                    localKeys = null;
                    this.publishProgress(index);
                    index++;
                    continue;
                }

                ArrayList<MetaObject2> objects = new ArrayList<>();

                Map response = (Map) sync.result;
                // The expected response shape is RequestSync2Result → Result, a list of objects.
                // Each object has DataFields and optionally CanDelete, CanModify and CRC.
                List<Map> map = (List<Map>) ((Map) response.get("RequestSync2Result")).get("Result");
                for (int i = 0; i < map.size(); i++)
                {
                    Map current = map.get(i);
                    List<Map> fieldData = (List<Map>) current.get("DataFields");

                    MetaObject2 obj = new MetaObject2((List) fieldData);
                    obj.unregister();
                    // The primary key is the value of the data field named by the template's key
                    // field.
                    obj.primaryKey = obj.dataFields.get(keyField.name);

                    if(this.localKeys != null){
                        // A key seen in a package still exists on the server, so it is struck from
                        // the deletion candidates.
                        localKeys.remove(obj.primaryKey);
                    }

                    Object canDelete = current.get("CanDelete");
                    if (canDelete != null)
                    {
                        obj.canDelete = (Boolean) canDelete;
                    }

                    Object canModify = current.get("CanModify");
                    if (canModify != null)
                    {
                        obj.canModify = (Boolean) canModify;
                    }

                    Object crc = current.get("CRC");
                    if (crc != null)
                    {
                        obj.crc = (String) crc;
                    }
                    obj.metaObjectId = this.metaObjectId;
                    objects.add(obj);
                }
                // Map cleanup
                response.clear();

                try
                {
                    // A save failure is logged and marks the sync as failed. The package still
                    // counts toward total and progress.
                    if(meta.isOfflineCapable()){
                        objectStore.saveObjects(objects, meta, replaceExisting);
                    }else{
                        OfflineSyncManager.saveObjectsForSync(objects, this.database, meta, replaceExisting);
                    }
                }
                catch (Exception e)
                {
                    this.hadError = true;
                    e.printStackTrace();
                }

                // Download binary data

                if(meta.loadOfflineBinaryData){
                    // The binary rows for the meta object, together with this package's objects,
                    // define what the FileQueue downloads.
                    List<BinaryDetailRow> binaryDetailRows = database.buildRowsFor(meta);

                    // auf Abschluss des Binärdownloads warten
                    final CountDownLatch latch = new CountDownLatch(1);
                    FileQueue q = new FileQueue(binaryDetailRows, objects);
                    q.callback = () -> latch.countDown();
                    // When there is nothing to download, the callback is invoked directly, so the
                    // latch below does not block forever.
                    if (q.groups.size() != 0 && q.items.size() != 0) {
                        q.advance();
                    } else {
                        Resettable callback = q.callback;
                        if (callback != null) {
                            callback.reset();
                        }
                    }

                    // Blocks the background thread until the queue signals completion. An
                    // interrupt ends the wait early.
                    try { latch.await(); } catch (InterruptedException ex) {}
                }

                // total counts the objects parsed in this package, even if saving them failed.
                total += objects.size();
                objects.clear();

                progress = index;
                this.publishProgress(progress);
            }
            index++;
        }

        // Deletion happens only if the keys were loaded, no package was skipped, some keys remain,
        // and the task was not cancelled.
        if (localKeys != null && localKeys.size() > 0 && !isCancelled())
        {
            for (String key : localKeys)
            {

                // The task's own model decides the storage here, not the template that was
                // reloaded per package.
                if(model.isOfflineCapable()){
                    objectStore.deleteObject(model, key);
                }else{
                    OfflineSyncManager.deleteOfflineObject(metaObjectId, key);
                }
            }
        }

        // After the loop, one more request is sent with offset count, one past the last package.
        // This also happens after a cancellation, and its result is not checked.
        sync = new RequestSyncRequest(database, metaObjectId, count);
        syncRequest = sync;
        sync.metaObjectId = metaObjectId;
        sync.sendRequestSync();

        Log.i("SYNC", this.model.name + " - " + total + " Objekte synchronisiert");
        return total;
    }
}
