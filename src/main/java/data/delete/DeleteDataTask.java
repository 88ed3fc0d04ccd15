/*
 * Deletes one record, shown with a progress message, either through a server request or through
 * local offline storage. The worker's doInBackground picks the path from
 * DataRepository.isUsableOffline. When that returns true, a DeleteRequest is sent and, on success,
 * the local offline copy is removed. Otherwise deleteData queues or applies the deletion locally.
 * A task built for a single item first refreshes the document through a SearchTask whose
 * RefreshCallback then calls deleteData. onPostExecute forwards the Boolean outcome to callback,
 * which must be set beforehand.
 */
package data.delete;

import app.offline.sync.OfflineSyncManager;

import android.app.Activity;

import de.infonova.ifas.R;

import app.ui.progress.ProgressTask;
import app.model.BaseResult;
import app.model.DataRepository;
import app.model.MetaObject;
import app.model.MetaObject2;
import app.net.request.DeleteRequest;
import app.backup.database.OfflineObjectWriter;
import app.mobile.client.task.search.SearchTask;

import java.util.HashMap;
import java.util.Map;

public class DeleteDataTask extends ProgressTask {

    public final MetaObject account;
    public final MetaObject2 document;
    public boolean fromSingleItem = false;
    public final String folderPath;
    public DeleteListener callback;

    public DeleteDataTask(Activity context, MetaObject account,
                          MetaObject2 document) {
        // An empty folder path is used, and the flag set after the delegation sends the deferred
        // path through a refreshing search first.
        this(context, account, document, "");
        this.fromSingleItem = true;

    }

    public DeleteDataTask(Activity activity, MetaObject account,
                          MetaObject2 document, String folderPath) {
        super(activity);
        this.account = account;
        this.document = document;
        this.folderPath = folderPath;
        (selection = new HashMap<String, String>()).put(account.getKeyField().name, document.primaryKey);

    }

    /**
     * Field initializers run before the constructor body, so this null does not undo the map the
     * constructor builds.
     */
    public Map<String, String> selection = null;




    // Returns the progress bar message.
    @Override
    public int getMessageResId() {
        return R.string.deleting_Data;
    }

    public class DeleteWorker extends ProgressAsyncTask {
        // outer task, used by RefreshCallback
        final DeleteDataTask deleteDataTask = DeleteDataTask.this;

        /**
         * Exceptions are printed and swallowed, so callers cannot tell whether the local deletion
         * happened.
         */
        public final void deleteData()
        {
            try {


                if (!account.isOfflineCapable()) {

                    // The returned cache id is reused below, both to drop the entry and to tag the
                    // object as deleted.
                    int cacheid = OfflineSyncManager.saveSaveCache(account.metaObjectId, document.isNew, true, selection, account.getKeyField().name, account.name, folderPath);

                    if (account.isOfflineObject) {
                        // A record never sent to the server has its queued entry and its offline
                        // copy discarded; an existing one is only marked deleted against the cache
                        // entry.
                        if (document.isNew){
                            OfflineSyncManager.deleteSaveCache(cacheid);
                           OfflineSyncManager.deleteOfflineObject(document.metaObjectId, document.primaryKey);
                        }else {
                            // dataFields holds the key field, because doInBackground fills it from
                            // selection when it is null.
                            OfflineSyncManager.markObjectDeleted(account.metaObjectId, document.dataFields.get(account.getKeyField().name), cacheid);
                        }
                    }

                } else {
                    OfflineObjectWriter writer = new OfflineObjectWriter(DataRepository.instance);
                    if (document.isNew) {

                        writer.deleteObject(account, document.primaryKey);

                    } else {

                        document.isDeleted = true;
                        // The deletion travels as a change flagged by isDeleted, set on the line
                        // before.
                        document.pushChanges(account,folderPath, -1 ,DataRepository.instance);

                    }
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
            @Override
        public Object doInBackground(Object[] objects) {
            // Gives documents without field data at least the key-to-primary-key pair, for the
            // lookups below.
            if (document.dataFields == null) document.dataFields = selection;

            // True sends the delete to the server now; false goes to the local path.
            boolean online = DataRepository.instance.isUsableOffline(account.metaObjectId);

            if(online) {



                // send delete request
                DeleteRequest request = new DeleteRequest(DataRepository.instance, selection,account.metaObjectId);
                request.sendDelete();



                // A missing or non-map response counts as a failure, and no local data is touched.
                if (request.result == null || !(request.result instanceof Map))
                    return false;

                BaseResult result = request.deleteResult;


                if (result == null || !result.succeeded) {
                    return false;
                } else {


                    //if offlineobject then delete it from the offline storage.
                    if (account.isOfflineObject) {


                        // Offline-capable storage drops the record's sequence entries before the
                        // object itself.
                        if (account.isOfflineCapable()) {
                            OfflineObjectWriter writer = new OfflineObjectWriter(DataRepository.instance);
                            writer.deleteSequenceEntries(account, document.primaryKey,false);
                            writer.deleteObject(account, document.primaryKey);

                        } else {
                            OfflineSyncManager.deleteOfflineObject(account.metaObjectId, document.primaryKey);
                        }

                    }


                }
            }else{


                //we can,t delete now.
                //we have to get the current version first.

                document.mergeDataFields(selection);
                // This local map hides the field of the same name; it carries the key value under
                // an empty name, used only by the search.
                Map<String,String> selection = new HashMap<String, String>();
                selection.put("",document.dataFields.get(account.getKeyField().name));

                if(fromSingleItem){
                    SearchTask task = new SearchTask(context,selection,account.metaObjectId,folderPath, "",1,true);

                    // The search completes asynchronously, so this task returns true before
                    // deleteData runs.
                    task.listener = new RefreshCallback(this);
                    task.start();
                }else{
                    deleteData();
                }


            }






            // The deferred path always reports true, whatever deleteData later does.
            return true;

        }

        @Override
        public void onPostExecute(Object result) {
            // doInBackground returns only Boolean values, so this cast holds.
            Boolean res = (Boolean) result;
            super.onPostExecute(res);
            // callback is called without a null check and must be assigned before the task
            // completes.
            callback.onResult(res.booleanValue());
        }
    }
}
