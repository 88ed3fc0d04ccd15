/*
 * Holds one record as a map of field names to string values, along with its status flags, and
 * keeps it current when record keys change. Each constructor registers the receiver with
 * LocalBroadcastManager for "PRIMARY_KEY_CHANGED". When a key changes, the record takes on the new
 * key, rewrites any field value that equals the old key, and saves itself again through the
 * offline writer or the sync manager. Fields load from the offline database or the save cache,
 * depending on objectId and rowId. Call unregister or releaseAll when done so the broadcast
 * manager drops the receiver.
 */
package app.model;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.util.ArrayFormatter;
import app.util.StringHelper;

import de.bralevel.dashface.DashfaceApplication;

import app.backup.database.OfflineDatabase;
import app.backup.database.OfflineObjectWriter;

import app.offline.sync.OfflineSyncManager;

import ui.callbacks.Closeable;
import ui.callbacks.ItemListener;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.sqlcipher.Cursor;

import org.json.JSONObject;

public class MetaObject2 implements Serializable {
    public String metaObjectId;
    public boolean isDeleted;
    public boolean isNew;
    public boolean canDelete;
    public String errorMessage;
    public boolean canModify;

    public boolean IsCached;

    public String name;

    public boolean isLocked;
    public boolean IsSynced;
    /** Checksum of the row as the server sent it. */
    public String crc;
    public long timestamp;
    public String primaryKey;
    public String parentId;
    public boolean isDirty;

    //used for saving to the database
    public int rowId = -1;
    /**
     * -1 means the record is not stored as an object yet, so the load methods use rowId instead.
     */
    public long objectId = -1;
    /**
     * toJson reports 2 instead of this value while a sync is running.
     */
    public int syncState = 0;

    public transient ItemListener objectSet;
    // form state of the record being edited
    public transient boolean closeOnSave;
    public transient boolean saving;
    public transient boolean newlyCreated;
    public transient boolean isLocal;
    public String summary;
    public transient Closeable listQuery;

    public transient boolean isReceiverRegistered = false;
    public transient boolean isLoading;

    /**
     * The receiver reads the entity id, old key, new key and key field name from the broadcast
     * extras and applies them in two stages: first its own key, then any references in its fields.
     */
    public final transient BroadcastReceiver changeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            //we need to check if this object's primary key has changed

            String metaObjectId = intent.getExtras().getString("metaObjectId");
            String oldPrimaryKey = intent.getExtras().getString("oldPrimaryKey");
            String newPrimaryKey = intent.getExtras().getString("newPrimaryKey");
            String keyFieldName = intent.getExtras().getString("keyFieldName");

            // The record adopts the new key only when the broadcast names the same entity and its
            // current key equals the old one; it is then marked as not new and not synced.
            if (MetaObject2.this.metaObjectId != null && MetaObject2.this.metaObjectId.equals(metaObjectId)) {
                if (primaryKey != null && primaryKey.equals(oldPrimaryKey)) {
                    //this primary key was changed. Change the key field
                    isNew = false;
                    IsSynced = false;
                    if(dataFields != null) {
                        dataFields.put(keyFieldName, newPrimaryKey);
                    }
                    primaryKey = newPrimaryKey;
                }
            }

            //search the data fields for references to the old key and change them
            if (oldPrimaryKey != null && oldPrimaryKey.equals(newPrimaryKey)) {
                return;
            }

            if(dataFields == null){
                return;
            }

            boolean changed = false;
            // Overwriting the value of an existing key does not change the map's structure, so
            // this iteration can replace values in place.
            Iterator<String> it = dataFields.keySet().iterator();
            while (it.hasNext()) {
                String key = it.next();
                if(dataFields.get(key) != null && dataFields.get(key).equals(oldPrimaryKey)){
                    dataFields.put(key, newPrimaryKey);

                    changed = true;
                }
            }

            // Only a record whose fields actually changed, and whose entity id is known, is saved
            // again.
            if(!changed || MetaObject2.this.metaObjectId == null){
                return;
            }

            //if changed, save the object again
            DataRepository repo = DataRepository.instance;
            repo.loadTemplates();
            MetaObject meta = repo.templates.get(MetaObject2.this.metaObjectId);

            // Only offline entities with a non-empty key get saved; a missing template also ends
            // processing here.
            if(meta == null || primaryKey == null || primaryKey.equals("") || !meta.isOfflineObject){
                return;
            }

            if (DataRepository.instance.isUsableOffline(MetaObject2.this.metaObjectId)) {
                ArrayList<MetaObject2> objects = new ArrayList<>();
                objects.add(MetaObject2.this);

                if (meta.isOfflineCapable()) {
                    OfflineObjectWriter writer = new OfflineObjectWriter(DataRepository.instance);
                    writer.upsertRows(objects, meta, parentId, false, true, false);
                } else {
                    OfflineSyncManager.saveOfflineObjects(objects, -1, DataRepository.instance, false, meta, false, false, false);
                }
            }
            else {
                // For entities that are not offline-capable, a save-cache entry is written first
                // and its id is handed to pushChanges; otherwise pushChanges receives -1.
                int offlineId = -1;
                if(!meta.isOfflineCapable()){
                    offlineId = OfflineSyncManager.saveSaveCache(MetaObject2.this.metaObjectId,
                            MetaObject2.this.isNew, MetaObject2.this.isDeleted, dataFields,
                            meta.getKeyField().name, "", MetaObject2.this.parentId);
                }

                MetaObject2.this.pushChanges(meta, MetaObject2.this.parentId, offlineId, DataRepository.instance);
            }
        }
    };


    public Map<String, String> dataFields;

    /**
     * On a new instance the flag is still false, so every construction registers the receiver.
     */
    public MetaObject2() {
        if (!isReceiverRegistered) {
            LocalBroadcastManager.getInstance(DashfaceApplication.instance).registerReceiver(changeReceiver,
                    new IntentFilter("PRIMARY_KEY_CHANGED"));

            isReceiverRegistered = true;
        }
    }

    /**
     * Each list entry supplies a field through its "Name" and "Value" entries, e.g. [{Name=City,
     * Value=Bonn}] gives {City=Bonn}. With a duplicate name the later entry wins, and a null or
     * empty list gives an empty map.
     */
    public MetaObject2(List<Map<String, String>> obj) {
        this();

        if (obj != null && obj.size() != 0) {
            dataFields = new HashMap<>(obj.size());
            for (int i = 0; i < obj.size(); i++) {
                Map<String, String> objParts = obj.get(i);
                dataFields.put(objParts.get("Name"), objParts.get("Value"));
            }
        } else {
            dataFields = new HashMap<>();
        }
    }

    /**
     * The given map is stored as is, so changes made through dataFields are visible to the
     * caller's map until mergeDataFields replaces it.
     */
    public MetaObject2(Map<String, String> fields) {
        this();
        this.dataFields = fields;
    }

    /**
     * Accepts a single record or a List of them; the list elements are cast to MetaObject2, so
     * every element must be one.
     */
    public static void releaseAll(Object o) {
        if (o == null) {
            return;
        }

        if (o instanceof MetaObject2) {
            ((MetaObject2)o).unregister();
        }

        if (o instanceof List) {
            List<MetaObject2> list = (List)o;
            for (MetaObject2 obj : list) {
                obj.unregister();
            }
        }
    }

    public String getName() {
        return name != null ? name : "";
    }

    /** The non-empty field values, ordered by field name. */
    public String buildSummary() {
        // The TreeMap copy sorts values by field name, e.g. {b=x, a=y, c=""} yields "y, x",
        // because the empty value is dropped.
        List<String> values = new ArrayList<>();
        if (dataFields != null) {
            for (String value : new java.util.TreeMap<>(dataFields).values()) {
                if (value != null && !value.isEmpty()) {
                    values.add(value);
                }
            }
        }
        return ArrayFormatter.join(values, ", ");
    }

    public void mergeDataFields(Map<String, String> newFields) {
        if (newFields == null) {
            return;
        }
        // New values override existing ones under the same key. A fresh map is assigned, so
        // holders of the old map keep their copy. dataFields must be non-null here, since the
        // HashMap copy constructor rejects null.
        Map<String, String> currentFields = new HashMap<>(this.dataFields);

        for (String key : newFields.keySet()) {
            currentFields.put(key, newFields.get(key));
        }
        this.dataFields = currentFields;
    }

    /**
     * Returns the fields without touching this record. It reads the save cache by rowId when no
     * objectId exists, otherwise the offline table or the object elements by objectId.
     */
    public Map<String, String> fetchDataFields(DataRepository repo, MetaObject meta) {
        if (objectId == -1) {
            if (rowId != -1) {
                return OfflineSyncManager.loadSaveCacheFields(rowId, meta, true);
            }

            return new HashMap<>();
        }

        if (meta.isOfflineCapable()) {
            OfflineDatabase db = new OfflineDatabase(repo);
            return db.loadUpdateByRowId(meta, objectId, true, true).dataFields;
        }

        return OfflineSyncManager.loadObjectElements(objectId, meta, true);
    }

    /**
     * Unlike fetchDataFields, this stores the result in dataFields. The offline-capable path looks
     * the row up by primaryKey rather than by objectId.
     */
    public void loadDataFields(DataRepository repo, MetaObject meta) {
        Map<String, String> fields = null;

        if (objectId == -1) {

            if (rowId != -1) {
                this.dataFields = fields = OfflineSyncManager.loadSaveCacheFields(rowId, meta, false);
            }

            // When there is no save-cache row, any fields already held are kept; only a null map
            // is replaced.
            if (this.dataFields == null) {
                //make sure it isn't null
                this.dataFields = new HashMap<>();
            }
            return;
        }

        if (meta.isOfflineCapable()) {
            OfflineDatabase db = new OfflineDatabase(repo);
            MetaObject2 result = null;

            // Builds for example SELECT cols FROM [Orders] WHERE [OrderId] = ?, with the key bound
            // as a parameter; a null key is bound as the text "null".
            String query = String.format("SELECT %s FROM [%s] WHERE [%s] = ?",
                    db.buildColumnList(meta), meta.name, meta.getKeyField().name);

            Cursor c = db.queryCursor(query, new String[] { String.valueOf(primaryKey) });
            if (c != null) {
                if (c.moveToNext()) {
                    result = db.readUpdate(meta, c, true, false);
                }
                c.close();
            }

            // If no row matches, the current dataFields stay as they were.
            if (result == null) {
               return;
            }

            fields = result.dataFields;
        }
        else {
            fields = OfflineSyncManager.loadObjectElements(objectId, meta, false);
        }

        this.dataFields = fields;
    }

    /**
     * Produces "$.metaObject = {...};" using the JSON from toJson.
     */
    public String toScript()
    {
        return StringHelper.newBuilder("$.metaObject = ").append(this.toJson()).append(";").toString();
    }

    /**
     * Offline-capable entities go through OfflineObjectWriter with the collection key; the others
     * go through the sync manager with the given offlineId.
     */
    public void pushChanges(MetaObject meta, String collectionKey, int offlineId, DataRepository repo) {
        if(!meta.isOfflineObject){
            //only offline objects are saved here
            return;
        }

        if (meta.isOfflineCapable()) {
            OfflineObjectWriter writer = new OfflineObjectWriter(repo);
            writer.saveObject(this, false, meta, collectionKey, false);
        }
        else {
            OfflineSyncManager.saveOfflineObject(this, offlineId, repo, false,meta, false,false);
        }
    }

    public void updateDataFields(Map<String, String> labelValues)
    {
        DataRepository repo = DataRepository.instance;
        repo.loadTemplates();
        MetaObject parentObj = repo.templates.get(this.metaObjectId);

        this.loadDataFields(DataRepository.instance, parentObj);

        //go through and match these values
        Iterator<String> it = labelValues.keySet().iterator();
        while(it.hasNext())
        {
            String key = it.next();
            if(this.dataFields.containsValue(key))
            {
                //this field is in the dataFields Map
                Map<String, String> newValues = new HashMap<>();

                //find all instances of this key and set the correct value
                Iterator<String> it2 = dataFields.keySet().iterator();
                while(it2.hasNext())
                {
                    String id = it2.next();
                    if(key.equals(dataFields.get(id)))
                    {
                        newValues.put(id, labelValues.get(key));
                    }
                }

                // Replacements are collected first and applied once the scan ends. The record is
                // then saved once for each matching label, with rowId passed as the offline id.
                this.dataFields.putAll(newValues);

                this.pushChanges(parentObj, this.parentId, this.rowId, DataRepository.instance);
            }
        }
    }

    /**
     * The flag makes repeated calls harmless: only the first one unregisters.
     */
    public void unregister() {
        if (isReceiverRegistered) {
            LocalBroadcastManager.getInstance(DashfaceApplication.instance).unregisterReceiver(changeReceiver);
            isReceiverRegistered = false;
        }
    }

    /**
     * metaObjectId is inserted between quotes without escaping, and the flags appear as bare JSON
     * booleans.
     */
    public String toJson() {
        return String.format("{\"metaObjectId\" : \"%s\", " +
                        "\"isNew\" : %s," +
                        "\"isDeleted\" : %s, " +
                        "\"canDelete\" : %s, " +
                        "\"canModify\" : %s, " +
                        "\"dataFields\" : %s, " +
                        "\"syncState\" : %d}",
                metaObjectId,
                String.valueOf(isNew),
                String.valueOf(isDeleted),
                String.valueOf(canDelete),
                String.valueOf(canModify),
                new JSONObject(dataFields).toString(),
                (OfflineSyncManager.isSyncRunning(DashfaceApplication.instance) ? 2 : syncState)
        );
    }
}
