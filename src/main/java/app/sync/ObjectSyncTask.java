/*
 * Downloads one template's objects from the server packet by packet on a background thread, stores
 * them offline, can queue downloads of their linked binaries, and reports progress per packet and
 * a final count of saved objects. doInBackground loops over packet indices from 0 up to the
 * template's packet count. For each index it posts a PacketRequest and turns the response entries
 * into MetaObject2 items keyed by the template's key field. It hands those items to
 * OfflineSyncManager and publishes the index as progress. onProgressUpdate turns indices into a
 * percentage on the template, onPostExecute hands the total to the listener, and onCancelled uses
 * the shared currentRequest to cancel the request in flight.
 */
package app.sync;

import android.net.Uri;
import android.os.AsyncTask;

import de.bralevel.dashface.DashfaceApplication;
import de.bralevel.dashface.RootViewActivity;

import app.model.enums.CacheState;
import app.util.AppUtils;
import app.model.DataRepository;
import app.model.MetaField;
import app.model.MetaObject;
import app.model.MetaObject2;
import app.net.request.PacketRequest;
import app.offline.sync.OfflineSyncManager;
import app.aggregation2.BinaryDetailRow;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class ObjectSyncTask extends AsyncTask<Void, Integer, Integer> {

    /**
     * Gets the total number of saved objects once, in onPostExecute; it may be null, in which case
     * nothing is reported.
     */
    public final SyncCountListener resultCallback;
    /**
     * Used as the progress holder: pageCount is read as the packet count, checkedCount and
     * retryCount are written during the run, and the progress and done broadcasts go through it.
     */
    public final MetaObject template;

    /**
     * Set before each packet is posted, so that onCancelled, which runs on the UI thread, can
     * cancel the request the background loop is waiting on.
     */
    public PacketRequest currentRequest = null;

    public final String objectId;
    public final DataRepository store;
    /**
     * Only passed through to OfflineSyncManager.saveObjectsForSync for every packet.
     */
    public final boolean replaceExisting;

    /**
     * The template must be non-null, because its metaObjectId is read at once and becomes the id
     * sent with every packet request.
     */
    public ObjectSyncTask(MetaObject template, SyncCountListener syncCountListener, DataRepository store, boolean replaceExisting) {
        this.objectId = template.metaObjectId;
        this.template = template;
        this.resultCallback = syncCountListener;
        this.store = store;

        this.replaceExisting = replaceExisting;
    }


    @Override
    public Integer doInBackground(Void... objects) {
        // Running total of saved objects, summed over all packets that got through parsing and
        // saving.
        Integer result = 0;
        // the check stores the packet count in pageCount
        template.checkedCount = template.pageCount;

        if (template.checkedCount == 0) {
            // Report progress anyway so that onProgressUpdate signals completion
            this.publishProgress(0);
        } else {
            for (int i = 0; i < template.checkedCount; i++) {
                // Cancelling stops the loop before the next packet starts; a request already
                // running is cancelled by onCancelled.
                if (isCancelled()) break;

                // Stores the index of the packet being fetched on the template.
                template.retryCount = i;

                // The packet index i selects which slice of the object's data the server returns.
                PacketRequest packet = new PacketRequest(store, objectId, i);
                currentRequest = packet;
                packet.metaObjectId = objectId;
                packet.progress = template;
                try {
                    // A JSONException here is only printed, and the request is still posted with
                    // whatever parameters were set.
                    packet.params.put("userId", packet.app.config.userId);
                    packet.params.put("deviceId", AppUtils.getAndroidId());
                    packet.params.put("metaObjectId", packet.metaObjectId);
                    packet.params.put("packet", packet.packet);
                    packet.params.put("languageKey", AppUtils.getLocaleTag());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The response is read from currentRequest.result straight after this call.
                packet.post(packet.app.config.getServiceUrl(), "smartCRM/requestsync", 0);
                // A failed packet is logged and skipped without publishing progress, and the loop
                // goes on with the next index.
                if (currentRequest.result instanceof Exception) {
                    System.out.println(((Exception) currentRequest.result).getLocalizedMessage());
                } else {
                    // The template is looked up again in the application's data store after
                    // reloading templates, not in this.store, so the current definition and key
                    // field are used.
                    DataRepository source = DashfaceApplication.instance.getDataStore();
                    source.loadTemplates();
                    MetaObject metaObject = source.templates.get(this.objectId);

                    // Without the template or its key field, this packet's entries are dropped, and
                    // progress is still published for it.
                    if (metaObject != null) {

                        MetaField keyField = metaObject.getKeyField();
                        if (keyField != null) {

                            ArrayList<MetaObject2> objectList = new ArrayList<>();

                            // The response is expected as a map with RequestSyncResult, holding a
                            // Result list whose entries carry DataFields, CanDelete, CanModify and
                            // CRC.
                            Map<String, Map> response = (Map<String, Map>) currentRequest.result;
                            Map<String, Object> syncResult = response.get("RequestSyncResult");
                            List<Map<String, Object>> entries = (List<Map<String, Object>>) syncResult.get("Result");

                            for (int train = 0; train < entries.size(); train++) {
                                Map<String, Object> transfer = entries.get(train);
                                List<Map<String, Object>> data = (List<Map<String, Object>>) transfer.get("DataFields");
                                // The entry's DataFields list becomes the object's dataFields map,
                                // which the later steps read by field name.
                                MetaObject2 o = new MetaObject2((List) data);
                                // The primary key is the value of the template's key field in this
                                // entry; if the key field is named CustomerNo, it is this entry's
                                // CustomerNo value.
                                o.primaryKey = o.dataFields.get(keyField.name);
                                // Flags absent from the entry keep whatever MetaObject2 sets by
                                // default.
                                Object value = transfer.get("CanDelete");
                                if (value != null)
                                    o.canDelete = (Boolean) value;

                                value = transfer.get("CanModify");
                                if (value != null)
                                    o.canModify = (Boolean) value;

                                // The CRC value is kept in the object's name.
                                value = transfer.get("CRC");
                                if (value != null)
                                    o.name = (String) value;

                                o.metaObjectId = this.objectId;

                                objectList.add(o);
                            }

                            // A failure while saving is logged and the packet's objects are
                            // dropped, so no binaries are downloaded and nothing is counted.
                            try {
                                // Saves the whole packet in one call, passing on the
                                // replaceExisting choice from the constructor.
                                OfflineSyncManager.saveObjectsForSync(objectList, this.store, metaObject, this.replaceExisting);
                            } catch (Exception e) {
                                e.printStackTrace();
                                objectList.clear();
                            }

                            // Binaries are only fetched for templates flagged
                            // loadOfflineBinaryData; the row definitions are built once per packet
                            // and reused for every object.
                            if (metaObject.loadOfflineBinaryData) {
                                List<BinaryDetailRow> rows = this.store.buildRowsFor(metaObject);
                                for (MetaObject2 object : objectList) {
                                    for (BinaryDetailRow binaryRow : rows) {

                                        BinaryDetailRow row = null;
                                        try {
                                            // Each object works on its own clone, so the values
                                            // filled in per object never change the shared row
                                            // definitions; a row that fails to clone is skipped
                                            // for that object.
                                            row = (BinaryDetailRow) binaryRow.clone();
                                        } catch (CloneNotSupportedException e) {
                                            e.printStackTrace();
                                        }

                                        if (row == null) {
                                            continue;
                                        }

                                        row.setLoadImmediately(true);
                                        row.setFileState(CacheState.NONE);
                                        // A placeholder such as {ImageUrl} loses its braces,
                                        // becomes ImageUrl and is looked up in this object's data
                                        // fields to give the source URL.
                                        if (row.getSourcePathField() != null && row.getSourcePathField().length() > 0) {
                                            String binaryPathField = (row.getSourcePathField().replace("{", "")).replace("}", "");
                                            row.setSourcePathFieldValue(object.dataFields.get(binaryPathField));
                                        }

                                        // The file name is only replaced when the placeholder
                                        // names an existing field; otherwise the configured text
                                        // is kept as the file name.
                                        if (row.getFileName() != null && row.getFileName().length() > 0) {
                                            String fileNameField = (row.getFileName().replace("{", "")).replace("}", "");
                                            if (object.dataFields.containsKey(fileNameField)) {
                                                row.setFileName(object.dataFields.get(fileNameField));
                                            }
                                        }

                                        // The title follows the same rule as the file name: it is
                                        // replaced only when the field exists.
                                        if (row.getTitle() != null && row.getTitle().length() > 0) {
                                            String fileNameField = (row.getTitle().replace("{", "")).replace("}", "");
                                            if (object.dataFields.containsKey(fileNameField)) {
                                                row.setTitle(object.dataFields.get(fileNameField));
                                            }
                                        }

                                        Uri path;
                                        try {
                                            // A value that fails to parse leaves path null, which
                                            // the next check treats as not downloadable.
                                            path = Uri.parse(row.getSourcePathFieldValue());
                                        } catch (Exception e) {
                                            path = null;
                                        }

                                        row.setFileState(CacheState.DOWNLOADING);

                                        if (path == null || path.getScheme() == null || path.getHost() == null) {
                                            row.setFileState(CacheState.DOWNLOADING);

                                            // Without an absolute URL the row cannot be downloaded
                                            continue;
                                        } else {
                                            // The download is queued through the current activity,
                                            // which must be a RootViewActivity; the returned id is
                                            // stored so pollDownloadStatus can track that
                                            // download.
                                            row.setDownloadID(
                                                    AppUtils.enqueueDownload((RootViewActivity) DashfaceApplication.instance.currentActivity, row.getSourcePathFieldValue(),
                                                            row.getTitle(), row.getFileName(), false));
                                            row.pollDownloadStatus();
                                        }


                                    }


                                }

                            }

                            // Counts every object of this packet that was saved.
                            result = result + objectList.size();
                            // Progress is published once for this packet index, after its objects
                            // are saved and any downloads are queued.
                            publishProgress(i);
                        }
                    }
                    // Pairs with the branch above so that a packet whose template or key field is
                    // missing still advances progress.
                    if (metaObject == null || metaObject.getKeyField() == null) {
                        publishProgress(i);
                    }

                }
            }
        }

        // Handed to onPostExecute, which runs on the UI thread; a cancelled task gets onCancelled
        // instead.
        return result;
    }

    @Override
    public void onPostExecute(Integer result) {
        if (result == null) {
            if (resultCallback != null) resultCallback.onSyncCount(0, objectId);
        } else {
            if (resultCallback != null) resultCallback.onSyncCount(result, objectId);
        }
    }

    @Override
    public void onProgressUpdate(Integer[] progress) {
        // The percentage counts the published index as finished: index 2 of 5 packets gives (2 +
        // 1) * 100 / 5 = 60.
        template.broadcastProgress((float) ((((double) progress[0] + 1) * 100) / (double) template.checkedCount), progress[0], template.checkedCount);
        // Done is signalled after the last packet index or when there were no packets. If the last
        // packet fails, it is not signalled.
        if (progress[0] + 1 == template.checkedCount || template.checkedCount == 0) {
            template.broadcastSyncDone();
        }
    }

    /**
     * Runs on the UI thread after cancel; together with the isCancelled check in the loop, it
     * stops both the current request and any packets not yet started.
     */
    @Override
    public void onCancelled() {
        System.out.println("cancelled Task");
        if (currentRequest != null)
            currentRequest.cancel();
    }
}
