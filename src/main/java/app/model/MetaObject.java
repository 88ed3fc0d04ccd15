/*
 * Turns one template map from the server into metadata: fields keyed by name, search views keyed
 * by view id, and permission and offline flags. It also drives the sync of the object's data and
 * tracks its state through the status, active and message fields inherited from SyncState.
 * startSync and startDownload store the listener and DataRepository, then pick a task based on the
 * SyncV2 feature flag. The task reports back through the listener methods, which update status and
 * send SYNC_PROGRESS_CHANGED local broadcasts tagged with a type code and metaObjectId. Broadcasts
 * are skipped until a start method has set syncContext.
 */
package app.model;

import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.bralevel.dashface.DashfaceApplication;
import de.infonova.ifas.R;

import app.sync.CheckSyncTask;
import app.sync.ObjectSyncTask;
import app.sync.PackageSyncTask;
import app.sync.SyncCountListener;
import app.sync.SyncResultListener;
import app.sync.SyncTask;
import app.model.enums.DlcStatus;
import app.model.enums.FieldType;
import app.ui.progress.FeatureFlag;
import ui.callbacks.ProgressListener;
import app.net.request.BaseRequest;
import app.net.request.CheckSync2Request;
import app.net.request.CheckSyncRequest;
import app.backup.database.OfflineDatabase;
import app.backup.database.SchemaManager;
import app.offline.sync.OfflineSyncManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * database object representation
 *
 *
 */
public class MetaObject extends SyncState implements ProgressListener, SyncResultListener, SyncCountListener {
    public String name;
    /**
     * Read from "Id"; every broadcast carries it, and the legacy download uses it to select stored
     * rows.
     */
    public String metaObjectId;
    public boolean needsReload;
    public String iconPath;
    public int numResults;
    public int totalCount;
    // number of packets reported by the last sync check
    public int pageCount;
    public boolean canModify;
    public boolean canCreate;
    public boolean loadOfflineBinaryData;
    public boolean isOfflineObject;
    /**
     * Set back to 0 each time a sync check result arrives.
     */
    public int retryCount;

    public int checkedCount;

    // this object has an appointment start
    public boolean hasAppointmentStart;

    /**
     * Offline storage needs both this flag and isOfflineObject to be true; see isOfflineCapable.
     */
    public boolean useOfflineTable;

    public boolean canDelete;

    /**
     * Keyed by field name; null when the template had no FieldList. The find and get methods below
     * iterate it, so they need a FieldList to have been present.
     */
    public Map<String, MetaField> fields;

    /**
     * Cache filled by getKeyField and cleared by resetViewChecks.
     */
    public MetaField keyField;

    /**
     * Keyed by metaViewId. It is never null once a non-null properties map has been parsed.
     */
    public Map<String, ObjectSearch> objectSearches;

    /**
     * Lazily built cache; stays null until getDisplayFields is first called.
     */
    public List<MetaField> displayFields;

    public ArrayList<String> pendingIds;

    /**
     * A shallow copy of the top-level map, so nested lists and maps are shared with the input.
     * Being transient, it is skipped by Java serialization.
     */
    public transient Map<String,Object> rawData;
    // download progress, kept in dataTemplateSyncstate.archive
    public Integer dlcCurrentPacket;
    public Integer dlcCurrentSave;
    public Integer dlcNumPackets;
    // data of a download in progress
    public transient Object syncData;

    public MetaObject(Map<String,Object> properties) {
        // A null map leaves every field at its default, including null fields and objectSearches.
        if (properties == null) return;

        // store raw data for later use
        rawData = new HashMap<>(properties);

        Object object;
        // Each value is cast to its expected type, so a value of another type throws
        // ClassCastException.
        if((object = properties.get("Id")) != null) {
            metaObjectId = (String) object;
        }
        if((object = properties.get("Name")) != null) {
            this.name = (String) object;
        }
        if((object = properties.get("CanCreate")) != null) {
            this.canCreate = (Boolean) object;
        }
        if((object = properties.get("CanDelete")) != null) {
            this.canDelete = (Boolean) object;
        }
        if((object = properties.get("CanModify")) != null) {
            this.canModify = (Boolean) object;
        }
        if((object = properties.get("NumResults")) != null) {
            // Accepts any Number. intValue truncates, so 12.9 becomes 12.
            this.numResults = ((Number) object).intValue();
        }
        if((object = properties.get("IsOfflineObject")) != null) {
            this.isOfflineObject = (Boolean) object;
        }
        if((object = properties.get("UseOfflineTable")) != null) {
            this.useOfflineTable = (Boolean) object;
        }
        if((object = properties.get("IconPath")) != null) {
            this.iconPath = (String) object;
        }
        if((object = properties.get("LoadOfflineBinaryData")) != null) {
            this.loadOfflineBinaryData = (Boolean) object;
        }

        if((object = properties.get("NeedsReload")) != null) {
            this.needsReload = (Boolean) object;
        }

        // Fields whose names repeat keep only the last entry, and a field without a Name lands
        // under the null key.
        List<Map<String, Object>> fields = (List<Map<String,Object>>)(properties.get("FieldList"));
        Map<String, MetaField> myFields = null;
        if (fields != null) {
            myFields = new HashMap<>();
            for (int i=0;i<fields.size();i++) {
                Map<String,Object> rawField = fields.get(i);
                MetaField field = new MetaField(rawField);
                myFields.put(field.name, field);
            }
        }
        this.fields = myFields;
        // The empty set lets the scan below run when there is no FieldList.
        Set<String> keys = myFields != null ? myFields.keySet() : Collections.<String>emptySet();
        // Stops at the first field whose type is APPOINTMENT_START, since one is enough to set the
        // flag.
        for (String name:keys) {
            MetaField field = this.fields.get(name);
            if (field != null && field.appointmentStart) {
                this.hasAppointmentStart = true;
                break;
            }
        }

        // filters and query
        if(properties.containsKey("ObjectSearchList")) {
            // A key that is present but holds null still yields an empty map.
            List<Map<String, Object>> filters = (List<Map<String, Object>>) (properties.get("ObjectSearchList"));
            Map<String, ObjectSearch> objSearchList = new HashMap<>();
            if (filters != null) {
                for (Map<String, Object> filter : filters) {
                    ObjectSearch objSearch = null;
                    if (filter != null) {
                        objSearch = new ObjectSearch();
                        objSearch.metaViewId = (String) filter.get("MetaViewId");
                        objSearch.searchQuery = (String) filter.get("IdSearchQuery");
                        Map<String, Object> filterFieldList = new HashMap<>();
                        if (filter.containsKey("MetaObjectSearchFilters")) {
                            List<Map<String, Object>> filterFields = (List<Map<String, Object>>) (filter.get("MetaObjectSearchFilters"));
                            SearchFilter searchFilter;
                            for (Map<String, Object> filterField : filterFields) {
                                if (filterField.containsKey("Value")) {
                                    Map<String, Object> filterVal = (Map<String, Object>) filterField.get("Value");
                                    if (filterVal != null) {
                                        searchFilter = new SearchFilter();
                                        // Indexes by ordinal into app.model.enums.FieldType, a
                                        // different enum from MetaField.FieldType. An ordinal past
                                        // the last constant throws ArrayIndexOutOfBoundsException.
                                        searchFilter.fieldType = FieldType.values()[((Integer) filterVal.get("FieldType")).intValue()];
                                        String searchKey;
                                        searchKey = (String)filterVal.get("SearchKey");
                                        searchFilter.filterQuery = (String) filterVal.get("FilterQuery");
                                        // Filters are keyed by SearchKey; a repeated key keeps the
                                        // last filter.
                                        filterFieldList.put((String) filterVal.get("SearchKey"), searchFilter);
                                    }
                                }
                            }
                        }
                        // The map stays empty when MetaObjectSearchFilters is absent.
                        objSearch.filters = filterFieldList;
                    }
                    // key to assign filter names: filter.metaviewid
                    objSearchList.put(objSearch.metaViewId, objSearch);
                }
            }

            // Search views that share a metaViewId keep only the last one.
            this.objectSearches = objSearchList;
        } else {
            this.objectSearches = new HashMap<>();
        }

    }

    /**
     * get the first appointment end field this object may have
     * @return a {@link MetaField}
     */
    public MetaField findAppointmentEnd() {

        // The order follows HashMap iteration, so with several end fields it is not fixed which
        // one comes back. Returns null if there are none.
        for (MetaField field: this.fields.values()) {
            if (field.fieldType == MetaField.FieldType.APPOINTMENT_END) return field;
        }
        return null;
    }

    /**
     * get the first appointment start field this object may have
     * @return a {@link MetaField}
     */
    public MetaField findAppointmentStart() {
        // Same rule as findAppointmentEnd: the match depends on iteration order, and the result is
        // null if there is none.
        for (MetaField field: this.fields.values()) {
            if (field.fieldType == MetaField.FieldType.APPOINTMENT_START) return field;
        }
        return null;
    }

    public List<MetaField> getDisplayFields() {
        // Built once. Later changes to fields are not reflected until resetViewChecks clears the
        // cache, and the order is HashMap order.
        if (displayFields == null) {
            this.displayFields = new ArrayList<>();
            for (MetaField field : this.fields.values()) {
                if (field.displayField) this.displayFields.add(field);
            }
        }
        return this.displayFields;
    }

    /** Drops the cached display and key fields, so that they are looked up again. */
    public void resetViewChecks() {
        this.displayFields = null;
        this.keyField = null;
    }

    /**
     * get the key field for this object
     * @return a {@link MetaField}
     */
    public MetaField getKeyField() {
        // When no field is a key field, nothing is cached, so every call scans again and returns
        // null.
        if (this.keyField != null) return this.keyField;

        for (MetaField field: this.fields.values()) {
            if (field.keyField) {
                this.keyField = field;
                return field;
            }
        }
        return null;
    }

    /**
     *
     * @return is this object stored in database?
     */
    public boolean isOfflineCapable() {
        return this.useOfflineTable && this.isOfflineObject;
    }

    /**
     * is this object of a date-type?
     * @param field the {@link MetaField} to check
     * @return true or false
     */
    public boolean isDateTimeField(MetaField field) {
        // The field must have a fieldType, because a switch on null throws NullPointerException.
        switch (field.fieldType) {
            case DATE:
            case TIME:
            case DATETIME:
            case APPOINTMENT_START:
            case APPOINTMENT_END:
                return true;
            default:
                return false;
        }
    }

    /**
     * Holds the running task so that reset can cancel it.
     */
    public AsyncTask syncTask;
    public DataRepository syncContext;
    /**
     * Gets onSyncResult forwarded from startDownload's task; resultListener gets onSyncCount from
     * startSync's task.
     */
    public transient SyncResultListener progressListener;
    public transient SyncCountListener resultListener;

    /**
     * start download of data for this object
     * @param callback to be notified when done
     * @param context the {@link DataRepository} to sync against
     * @param enforceDownload should be run in foreground, e.g. for Unittests
     */
    public void startDownload(DataRepository context, SyncResultListener callback, boolean enforceDownload) {
        // The listener and context are stored before anything else, because the broadcast methods
        // return early while syncContext is null.
        this.progressListener = callback;
        this.syncContext = context;

        Intent broadcastIntent = new Intent("SYNC_PROGRESS_CHANGED");
        // Type 4 is sent here, at the start of a download.
        broadcastIntent.putExtra("type", 4);
        broadcastIntent.putExtra("metaObjectId", this.metaObjectId);
        LocalBroadcastManager.getInstance(context.context).sendBroadcast(broadcastIntent);

        // This value matters only in the SyncV2 branch, which always overwrites it.
        boolean enforceFullSync = true;

        if (OfflineSyncManager.isFeatureSupported(FeatureFlag.SyncV2)) {
            int rowCount;
            // Offline-capable objects count rows in their own table; the others count stored
            // objects through OfflineSyncManager.
            if (isOfflineCapable()) {
                OfflineDatabase database = new OfflineDatabase(context);
                rowCount = database.countRows(this);
            } else {
                rowCount = OfflineSyncManager.countObjectsForMetaObject(this.metaObjectId);
            }

            // A full sync runs only when nothing is stored locally: 0 rows means full, 12 rows
            // means incremental.
            if (rowCount == 0) {
                enforceFullSync = true;
            } else {
                enforceFullSync = false;
            }
            SyncTask task = new SyncTask(context, this, enforceFullSync, this);
            this.syncTask = task;
            if (enforceDownload) {
                // Runs the sync on the calling thread and hands the result straight to
                // onPostExecute, without an executor.
                task.onPostExecute(task.runSync());
            } else {
                // The thread pool executor lets several objects download in parallel instead of
                // queuing on AsyncTask's serial executor.
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
            }
        } else {
            String metaObjectId = this.metaObjectId;
            // The database must be open before it can be queried.
            if (OfflineSyncManager.database == null || !OfflineSyncManager.database.isOpen()) {
                OfflineSyncManager.openOrMigrateDatabase();
            }
            final Map<String, String> existingHashes = new HashMap<>();
            // Collects primaryKey to crc pairs for this object's stored rows and hands them to
            // CheckSyncTask.
            final Cursor hashQuery = OfflineSyncManager.queryCursor("SELECT primaryKey, crc FROM offlineObject WHERE metaObjectId = ?", new String[]{metaObjectId});
            while (hashQuery.moveToNext()) {
                existingHashes.put(hashQuery.getString(0), hashQuery.getString(1));
            }
            // The cursor is closed before the task starts, so it is not kept open across the
            // background work.
            hashQuery.close();
            this.syncTask = new CheckSyncTask(context, metaObjectId, existingHashes, this);
            // This path always runs in the background; enforceDownload has no effect here.
            this.syncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        }
    }

    @Override
    public void onDone() {
        // Completion is reported as a type 1 broadcast.
        broadcastSyncDone();
    }

    /**
     * download ended for this object. takes care of informing about new state
     */
    public void broadcastSyncDone() {
        if (this.syncContext == null) return;

        Intent broadcastIntent = new Intent("SYNC_PROGRESS_CHANGED");
        broadcastIntent.putExtra("type", 1);
        broadcastIntent.putExtra("metaObjectId", this.metaObjectId);
        LocalBroadcastManager.getInstance(this.syncContext.context).sendBroadcast(broadcastIntent);
    }

    // informs listeners that the download for this object ended
    public void broadcastDownloadDone() {
        if (this.syncContext == null) return;

        Intent broadcastIntent = new Intent("SYNC_PROGRESS_CHANGED");
        // Type 3 marks the end of the download itself, separate from the type 1 sync-done
        // broadcast.
        broadcastIntent.putExtra("type", 3);
        broadcastIntent.putExtra("metaObjectId", this.metaObjectId);
        LocalBroadcastManager.getInstance(this.syncContext.context).sendBroadcast(broadcastIntent);
    }

    /**
     * download in progress: informs about current state of progress bar
     * @param progress in percent, can be fractional, see {@link String#format(String, Object...)}
     * @param transferedBytes so far
     * @param maxBytes to be transferred
     */
    public void broadcastProgress(final float progress, final long transferedBytes, final long maxBytes) {
        if (this.syncContext == null) return;

        Intent broadcastIntent = new Intent("SYNC_PROGRESS_CHANGED");
        // The extras match onProgress, but the type is 2 instead of 0, so receivers can tell the
        // two sources apart.
        broadcastIntent.putExtra("type", 2);
        broadcastIntent.putExtra("percentage", progress);
        broadcastIntent.putExtra("down", transferedBytes);
        broadcastIntent.putExtra("contentLength", maxBytes);
        broadcastIntent.putExtra("metaObjectId", this.metaObjectId);
        LocalBroadcastManager.getInstance(this.syncContext.context).sendBroadcast(broadcastIntent);
    }

    @Override
    public void onProgress(final float progress, final long downloadedByteCount, final long byteCount) {
        if (this.syncContext == null) return;
        Intent broadcastIntent = new Intent("SYNC_PROGRESS_CHANGED");
        broadcastIntent.putExtra("type", 0);
        broadcastIntent.putExtra("percentage", progress);
        broadcastIntent.putExtra("down", downloadedByteCount);
        broadcastIntent.putExtra("contentLength", byteCount);
        broadcastIntent.putExtra("metaObjectId", this.metaObjectId);
        LocalBroadcastManager.getInstance(this.syncContext.context).sendBroadcast(broadcastIntent);
    }

    /**
     * parse and store a given amount of {@link MetaObject} records in {@link DataRepository}
     * @param rawData data from DashFace in Map.class structure
     * @return list of all parsed objects
     */
    static public List<MetaObject> parseList(Map<String,Object> rawData) {
        // Returns null, not an empty list, for null input and also when LoadTemplatesResult is
        // missing.
        if (rawData == null) return null;

        // DashfaceApplication.instance must already be set up.
        SchemaManager schemaManager = new SchemaManager(DashfaceApplication.instance.getDataStore());
        List<MetaObject> result = new ArrayList<>();
        List<Map<String, Object>> resultData = (List<Map<String,Object>>)(rawData.get("LoadTemplatesResult"));
        if (resultData == null) return null;

        MetaObject item;
        // The sync table is created before any per-object table.
        schemaManager.createSyncTable();
        for (int i=0,num=resultData.size();i<num;i++) {
            item = new MetaObject(resultData.get(i));
            result.add(item);
            // A table is created only for objects that have both offline flags set.
            if (item.isOfflineCapable()) schemaManager.createTable(item, true, true);
        }
        return result;
    }

    @Override
    public void reset() {
        // cancel(true) may interrupt a task that is already running.
        if (syncTask != null) syncTask.cancel(true);
        status = DlcStatus.DLC_Status_Unchanged;
        active = false;
        // Receivers get a done broadcast and the count listener gets zero, so the UI does not wait
        // on a cancelled task.
        broadcastSyncDone();

        if (this.resultListener != null) this.resultListener.onSyncCount(0, this.metaObjectId);
    }

    /**
     * start request a resyn call from server and act on result
     * @param callback SyncCountListener to inform about request end
     * @param context the {@link DataRepository} to sync against
     * @param deleteLocal should delete local data prior to download
     * @param enforceDownload should be run in foreground, e.g. for Unittests
     */
    public void startSync(SyncCountListener callback, DataRepository context, boolean deleteLocal, boolean enforceDownload, boolean syncNow) {
        this.resultListener = callback;
        this.syncContext = context;
        // Marked in progress before the task starts; onSyncCount sets it back to unchanged.
        status = DlcStatus.DLC_Status_InProgress;
        // The service version is only logged; it does not choose the method.
        final String syncServiceVersion = context.config.serviceVersion;
        Log.i("SYNC", "Sync-Service: " + syncServiceVersion);
        if (OfflineSyncManager.isFeatureSupported(FeatureFlag.SyncV2)) {
            Log.i("SYNC", "Start SYNC Method: RequestSync2");
            // This object is passed twice, as the object to sync and as the listener for its
            // results.
            PackageSyncTask task = new PackageSyncTask(this, this, context, deleteLocal, syncNow);
            this.syncTask = task;
            if (enforceDownload) {
                // Runs on the calling thread, as in startDownload.
                task.onPostExecute(task.syncPackages());
            } else {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
            }
            // Returning here keeps the legacy task from starting as well.
            return;
        }

        Log.i("SYNC", "Start SYNC Method: RequestSync");
        this.syncTask = new ObjectSyncTask(this, this, context, deleteLocal);
        this.syncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    @Override
    public void onSyncCount(int numResults, String message) {
        // this.message becomes the localized count text, while the incoming message is forwarded
        // unchanged to resultListener.
        this.message = String.format(Locale.getDefault(), DashfaceApplication.instance.getString(R.string.synchronized_x_objects), numResults);
        status = DlcStatus.DLC_Status_Unchanged;
        active = false;
        if (this.resultListener != null) this.resultListener.onSyncCount(numResults, message);
    }

    @Override
    public void onSyncResult(BaseRequest request, String tag, boolean isHeader) {
        // Counts stay 0 for any other request type, which leads to the Unknown status below.
        int changed = 0;
        int unchanged = 0;
        int added = 0;
        int missingPackages = 0;

        if (request instanceof CheckSyncRequest) {
            CheckSyncRequest checkSyncRequest = (CheckSyncRequest) request;
            changed = checkSyncRequest.changed;
            unchanged = checkSyncRequest.unchanged;
            added = checkSyncRequest.newCount;
            // Entries still pending count as missing packages and push the status to Changed.
            missingPackages = checkSyncRequest.pendingEntries.size();
            this.pageCount = checkSyncRequest.numPackets;
        }
        if (request instanceof CheckSync2Request) {
            CheckSync2Request checkSync2Request = (CheckSync2Request) request;
            changed = checkSync2Request.changed;
            unchanged = checkSync2Request.unchanged;
            added = checkSync2Request.newCount;
            missingPackages = checkSync2Request.pendingEntries.size();
            this.pageCount = checkSync2Request.numPackets;
        }

        this.message = DashfaceApplication.instance.getString(R.string.check_sync_result_states,  changed, unchanged, added, missingPackages);
        final DlcStatus nextStatus;
        // added=5 with the rest 0 gives New; unchanged=10 alone gives Unchanged; added=3 with
        // unchanged=4 falls through to Changed; all zero gives Unknown.
        if (added > 0 && unchanged == 0 && missingPackages == 0 && changed == 0) {
            nextStatus = DlcStatus.DLC_Status_New;
        } else if (unchanged > 0 && changed == 0 && missingPackages == 0 && added == 0) {
            nextStatus = DlcStatus.DLC_Status_Unchanged;
        } else if (changed > 0 || missingPackages > 0 || added > 0) {
            nextStatus = DlcStatus.DLC_Status_Changed;
        } else {
            nextStatus = DlcStatus.DLC_Status_Unknown;
        }

        // A result arrived, so the retry counter starts over.
        this.retryCount = 0;
        this.status = nextStatus;

        if (this.progressListener != null) {
            // The result is forwarded only after status and message are updated, so the listener
            // sees the new state.
            this.progressListener.onSyncResult(request, tag, isHeader);
        }
    }
}
