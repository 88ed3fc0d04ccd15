/*
 * Sends one record's field values to the server's save endpoint, then brings the local offline
 * copy into line with the outcome. The constructor captures the record's current key before
 * anything is sent. sendSave serializes the key/value map into the inherited params and posts it.
 * handleResponse reads the SaveResult and then does one of three things: adopts a new key for new
 * records, clears the sync state, or flags the local row with sync state 3. Whether the template
 * is offline capable decides the store: the record's own table through OfflineObjectWriter, or the
 * shared offlineObject table of OfflineSyncManager.
 */
package app.net.request;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.backup.database.OfflineObjectWriter;
import app.model.DataRepository;
import app.model.MetaObject;
import app.model.MetaObject2;
import app.model.SaveResult;
import app.util.AppUtils;

import app.offline.sync.OfflineSyncManager;

import java.util.Map;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unchecked")
public class SaveRequest
    extends BaseRequest
{
    public SaveRequest(DataRepository app, Map<String, String> keyValues, String metaObjectId, String metaViewId, boolean isNew, MetaObject2 offlineObject, String keyFieldName)
    {
        super(app);
        this.keyValues = keyValues;
        this.metaObjectId = metaObjectId;
        this.metaViewId = metaViewId;
        this.isNew = isNew;

        this.offlineObject = offlineObject;
        this.keyFieldName = keyFieldName;

        // The key is read before the save so that handleResponse can still find and rename the
        // local row after a new key arrives. It stays null when no key field is given.
        if(keyFieldName != null)
            this.oldPrimaryKey = keyValues.get(keyFieldName);
    }

    public final Map<String, String> keyValues;

    public final String keyFieldName;
    public String oldPrimaryKey;

    public final String metaObjectId;
    public final String metaViewId;

    public final boolean isNew;

    public final MetaObject2 offlineObject;

    public SaveResult saveResponse;

    public void sendSave()
    {
        JSONArray params = new JSONArray();

        // Each map entry becomes a {Key, Value} object, e.g. an entry x→5 becomes
        // [{"Key":"x","Value":"5"}]. An entry that fails to serialize is logged and skipped, and
        // the rest are still sent.
        for(String key : keyValues.keySet())
        {
            JSONObject keyValueObject = new JSONObject();

            try
            {
                keyValueObject.put("Key", key);
                keyValueObject.put("Value", keyValues.get(key));
                params.put(keyValueObject);
            }
            catch(JSONException e)
            {
                e.printStackTrace();
            }
        }

        try
        {
            this.params.put("userId", app.config.userId);
            this.params.put("metaObjectId", metaObjectId);
            this.params.put("metaViewId", metaViewId);
            this.params.put("data", params);
            // isNew is sent as the string "true" or "false", not as a JSON boolean.
            this.params.put("isNew", Boolean.valueOf(isNew).toString());
            this.params.put("languageKey", AppUtils.getLocaleTag());
            this.params.put("deviceId", AppUtils.getAndroidId());
        }
        catch(JSONException e)
        {
            e.printStackTrace();
        }

        post(app.config.getServiceUrl(), "smartCRM/save", 0);
    }

    @Override
    public boolean handleResponse(Map<String, Object> results)
    {
        Map saveResponse = (Map)results.get("SaveResult");

        this.saveResponse = new SaveResult(saveResponse);

        // Templates are loaded before the lookup because metaObject is dereferenced on every
        // branch below.
        app.loadTemplates();
        MetaObject metaObject = app.templates.get(metaObjectId);

        OfflineObjectWriter writer = new OfflineObjectWriter(this.app);

        if(this.saveResponse != null && this.saveResponse.succeeded)
        {
            // Only a newly created record with a non-empty key field gets a new key. Every other
            // successful save just resets the sync state.
            if(offlineObject != null && isNew && keyFieldName != null && keyFieldName.length() != 0)
            {
                // The server id is lower-cased for storage, but the check below compares it as
                // received. When it equals that constant, the key the client sent in keyValues is
                // kept instead.
                String newPrimaryKey = this.saveResponse.entityId.toLowerCase();
                if(this.saveResponse.entityId.equals("00000000-0000-0000-0000-000000000000"))
                    newPrimaryKey = keyValues.get(keyFieldName);

                // For templates that are not offline capable, the shared-table entry under the
                // pre-save key is deleted; pushChanges below then saves the object again under the
                // new key.
                if(!metaObject.isOfflineCapable())
                    OfflineSyncManager.deleteOfflineObject(this.metaObjectId, this.keyValues.get(this.keyFieldName));

                if(offlineObject.dataFields.containsKey(keyFieldName))
                    offlineObject.dataFields.remove(keyFieldName);

                offlineObject.dataFields.put(keyFieldName, newPrimaryKey);
                offlineObject.primaryKey = newPrimaryKey;
                offlineObject.isNew = false;
                // Sync state 0 is written on success, and the failure branch writes 3 instead.
                offlineObject.syncState = 0;

                if(metaObject.isOfflineCapable())
                    writer.resolveKeyChange(metaObject, offlineObject, oldPrimaryKey);
                else
                    offlineObject.pushChanges(metaObject, metaViewId, -1, this.app);

                // Receivers get the template id, key field, and both old and new key.
                // sendBroadcastSync delivers to every matching receiver before this call returns,
                // so they run after offlineObject has been updated.
                Intent intent = new Intent("PRIMARY_KEY_CHANGED");
                intent.putExtra("metaObjectId", metaObjectId);
                intent.putExtra("oldPrimaryKey", oldPrimaryKey);
                intent.putExtra("newPrimaryKey", newPrimaryKey);
                intent.putExtra("keyFieldName", keyFieldName);
                LocalBroadcastManager.getInstance(app.context).sendBroadcastSync(intent);
            }
            else
            {
                offlineObject.syncState = 0;

                if(metaObject.isOfflineCapable())
                    writer.resolveKeyChange(metaObject, offlineObject, oldPrimaryKey);
            }
        }
        else
        {
            // On failure, the stored row is flagged with sync state 3. It is looked up by the
            // object's current primaryKey in whichever store the template uses.
            if(metaObject.isOfflineCapable())
            {
                // we'll use the field
                String primaryKey = offlineObject.primaryKey;

                String sql = String.format("UPDATE [%s] SET syncState = %s WHERE [%s] = ?", metaObject.name, 3, metaObject.getKeyField().name);
                writer.execute(sql, (Object[]) new String[]{primaryKey});
            }
            else
            {
                String metaObjectId = this.metaObjectId;
                String primaryKey = offlineObject.primaryKey;

                // we'll use the separate table
                SQLiteDatabase database = OfflineSyncManager.database;
                // The shared database is reopened when it is missing or closed, so that execSql
                // has an open database to run against.
                if(database == null || !database.isOpen())
                    OfflineSyncManager.openDatabase();
                OfflineSyncManager.execSql("UPDATE offlineObject SET syncState = ? WHERE metaObjectId = ? AND primaryKey = ?", new Object[]{3, metaObjectId, primaryKey});
            }
        }

        // Returns false on success and failure alike.
        return false;
    }
}
