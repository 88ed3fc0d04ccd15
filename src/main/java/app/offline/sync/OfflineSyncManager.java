/*
 * Keeps one static SQLCipher connection and routes every query through db(), which opens the file
 * on demand, creates the tables without touching existing ones, and throws when the file cannot be
 * opened. On top of it sit typed stores. Offline records come with their field rows. The upload
 * queue marks records as changed until its entry is deleted. Search pages and turnover categories
 * with data points are cached. Sync state lives in the default shared preferences as the running
 * flag, the last result and the busy mark. SyncJobService work is scheduled through JobScheduler
 * under three fixed job ids. The device helpers at the end need no database.
 */
package app.offline.sync;

import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.PersistableBundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Base64;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.bralevel.dashface.DashfaceApplication;
import de.bralevel.dashface.RootViewActivity;
import de.bralevel.dashface.features.offlineSync.SyncJobService;
import de.infonova.ifas.R;

import app.backup.database.OfflineDatabase;
import app.events.OfflineSyncImpl;
import app.logging.DatabaseLogger;
import app.logging.LogLevel;
import app.model.DataRepository;
import app.model.MetaField;
import app.model.MetaObject;
import app.model.MetaObject2;
import app.turnover.Category;
import app.turnover.DataPoint;
import app.ui.OfflineSettings;
import app.ui.progress.FeatureFlag;
import app.ui.progress.callback.ResultCallback;
import app.util.AppUtils;
import app.util.ValueHolder;

import auth.config.SecurePrefs;
import auth.config.SecureStorageUtils;

import com.google.common.hash.Hashing;
import com.google.common.io.Files;

import java.io.File;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteStatement;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.Region;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The second encrypted database (smartCRMEnc.sqlite) and the control of the offline sync.
 * It holds the records of offline templates without a table of their own (offlineObject with one
 * offlineObjectElement row per field), the save cache of changes waiting for upload (savecache,
 * savecachefield), the cached online search results (searchresult, searchresultfield), the global
 * script values (globalvalue) and the offline turnover data (turnover, turnoverpoint, sync).
 */
public class OfflineSyncManager {
    /**
     * Null before the first successful open and after closeDatabase. db() opens it when it is
     * needed.
     */
    public static SQLiteDatabase database;
    /** Waits for the answer to a permission request; BaseActivity calls it once. */
    public static ResultCallback permissionCallback;

    /**
     * JobScheduler keeps one job per id for the app, so scheduling again under the same id
     * replaces the pending job. The progress notification and its cancel share id 1.
     */
    public static final int SYNC_JOB_ID = 1;
    public static final int DOWNLOAD_JOB_ID = 2;
    public static final int INSTANT_UPLOAD_JOB_ID = 3;
    public static final int SYNC_NOTIFICATION_ID = 1;
    public static final int PERMISSION_REQUEST_CODE = 1;

    /**
     * Run on every open. IF NOT EXISTS makes repeated runs do nothing. The triggers delete a
     * record's field rows when the record is deleted, so deleting from offlineObject, savecache or
     * searchresult is enough to remove everything that belongs to it.
     */
    static final String[] SCHEMA = {
            "CREATE TABLE IF NOT EXISTS offlineObject (objectId INTEGER PRIMARY KEY, metaObjectId TEXT, primaryKey TEXT, parentId TEXT, crc TEXT, syncState INTEGER DEFAULT 0, isNew BOOLEAN DEFAULT 0, wasDeleted BOOLEAN DEFAULT 0, hasChanged BOOLEAN DEFAULT 0, canModify BOOLEAN DEFAULT 1, canDelete BOOLEAN DEFAULT 1, saveCacheId INTEGER DEFAULT -1)",
            "CREATE TABLE IF NOT EXISTS offlineObjectElement (objectId INTEGER, name TEXT, value TEXT)",
            "CREATE TABLE IF NOT EXISTS savecache (id INTEGER PRIMARY KEY, metaObjectId TEXT, primaryKey TEXT, isNew BOOLEAN, isDeleted BOOLEAN, keyFieldName TEXT, name TEXT, parentId TEXT)",
            "CREATE TABLE IF NOT EXISTS savecachefield (savecacheId INTEGER, name TEXT, value TEXT)",
            "CREATE TABLE IF NOT EXISTS searchresult (id INTEGER PRIMARY KEY, metaViewId TEXT, searchKey TEXT, page INTEGER, canModify BOOLEAN, canDelete BOOLEAN)",
            "CREATE TABLE IF NOT EXISTS searchresultfield (searchresultid INTEGER, name TEXT, value TEXT)",
            "CREATE TABLE IF NOT EXISTS globalvalue (key TEXT PRIMARY KEY, value TEXT)",
            "CREATE TABLE IF NOT EXISTS sync (turnoverId TEXT, timestamp TEXT)",
            "CREATE TABLE IF NOT EXISTS turnover (id TEXT PRIMARY KEY, parentId TEXT, name TEXT, isLeaf BOOLEAN, sequence INTEGER)",
            "CREATE TABLE IF NOT EXISTS turnoverpoint (turnoverId TEXT, date INTEGER, value REAL)",
            "CREATE TRIGGER IF NOT EXISTS offlineObjectDelete AFTER DELETE ON offlineObject BEGIN DELETE FROM offlineObjectElement WHERE objectId = OLD.objectId; END",
            "CREATE TRIGGER IF NOT EXISTS savecacheDelete AFTER DELETE ON savecache BEGIN DELETE FROM savecachefield WHERE savecacheId = OLD.id; END",
            "CREATE TRIGGER IF NOT EXISTS searchresultDelete AFTER DELETE ON searchresult BEGIN DELETE FROM searchresultfield WHERE searchresultid = OLD.id; END",
            "CREATE INDEX IF NOT EXISTS searchresultIndex ON searchresult (metaViewId, searchKey, page)",
            "CREATE INDEX IF NOT EXISTS searchresultfieldIndex ON searchresultfield (searchresultid)",
            "CREATE INDEX IF NOT EXISTS savecachefieldIndex ON savecachefield (savecacheId)",
    };
    /** Dropped for the first bulk load of offline objects and made again when the sync ends. */
    static final String[] OFFLINE_INDEXES = {
            "CREATE INDEX IF NOT EXISTS offlineObjectIndex ON offlineObject (metaObjectId, primaryKey)",
            "CREATE INDEX IF NOT EXISTS offlineObjectElementIndex ON offlineObjectElement (objectId)",
    };
    /**
     * The tables that clearAllData empties. Their rows go, but the tables, triggers and indexes
     * stay.
     */
    static final String[] TABLES = {"offlineObject", "offlineObjectElement", "savecache", "savecachefield",
            "searchresult", "searchresultfield", "globalvalue", "sync", "turnover", "turnoverpoint"};
    /**
     * Rows with a local state that waits for upload: edited, deleted, or created on the device.
     */
    static final String PENDING = "(hasChanged = 1 OR wasDeleted = 1 OR isNew = 1)";
    /**
     * readObject reads these columns by position, so their order and its indexes must change
     * together.
     */
    static final String OBJECT_COLUMNS = "objectId, metaObjectId, primaryKey, parentId, isNew, wasDeleted, hasChanged, syncState, canModify, canDelete, saveCacheId";

    // --- Database ---

    public static synchronized void openDatabase() {
        // Also reopens a connection that was closed elsewhere. Being synchronized, two threads
        // cannot both open the file.
        if (database == null || !database.isOpen()) {
            Context context = DashfaceApplication.instance;
            // SQLCipher's native libraries must be loaded before any of its calls.
            SQLiteDatabase.loadLibs(context);
            File databasePath = context.getDatabasePath("smartCRMEnc.sqlite");
            try {
                if (!databasePath.exists()) {
                    databasePath.getParentFile().mkdirs();
                }
                // getDatabasePassword can throw when the stored passphrase cannot be decrypted.
                // That ends in the catch below, leaving database unset.
                SQLiteDatabase db = SQLiteDatabase.openDatabase(databasePath.getPath(), getDatabasePassword(context), null,
                        SQLiteDatabase.CREATE_IF_NECESSARY, OfflineDatabase.databaseHook);
                for (String sql : SCHEMA) {
                    db.execSQL(sql);
                }
                // Recreating the offline indexes here restores them if a bulk load dropped them
                // and the process ended before createOfflineIndexes ran.
                for (String sql : OFFLINE_INDEXES) {
                    db.execSQL(sql);
                }
                // FULL makes SQLite sync to disk at each critical step, so committed changes
                // survive a power loss, at the price of slower writes.
                db.execSQL("PRAGMA synchronous=FULL");
                database = db;
            } catch (Exception e) {
                // The failure is only logged. database stays null or closed, so the next db() call
                // tries again and throws if that fails too.
                DatabaseLogger.getInstance().writeLog(LogLevel.Exception, "OfflineSyncManager", "open smartCRMEnc.sqlite", e);
            }
        }
    }

    /** Opens the database; a file of an older version gets the tables that it lacks. */
    public static void openOrMigrateDatabase() {
        openDatabase();
    }

    /** Closes both offline databases (on logout and exit); each reopens on its next use. */
    public static synchronized void closeDatabase() {
        // Setting the fields to null, not just closing, makes db() and OfflineDatabase open fresh
        // connections later.
        if (database != null) {
            database.close();
            database = null;
        }
        if (OfflineDatabase.database != null) {
            OfflineDatabase.database.close();
            OfflineDatabase.database = null;
        }
    }

    /**
     * The passphrase of the encrypted databases: made once per install at random and kept in the
     * preferences, encrypted with a key of the AndroidKeyStore where the device has one.
     */
    public static synchronized String getDatabasePassword(Context context) {
        // The same name serves as the preference key and as the key store alias. The IV is kept
        // under a second key derived from it.
        String alias = "DatabasePassword";
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String ivKey = SecureStorageUtils.getPrefKey(alias);
        String stored = prefs.getString(alias, null);
        if (stored != null) {
            // A value without an IV was stored in plain text, on a device without key store
            // support, and is returned as it is.
            if (!prefs.contains(ivKey)) {
                return stored;
            }
            try {
                KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                keyStore.load(null);
                SecretKey key = ((KeyStore.SecretKeyEntry) keyStore.getEntry(alias, null)).getSecretKey();
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                // AES-GCM with a 128-bit tag and the stored IV. A missing key, a wrong IV or an
                // altered value makes decryption throw. That becomes an IllegalStateException, so
                // no database can be opened with a wrong passphrase.
                cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, Base64.decode(prefs.getString(ivKey, ""), Base64.DEFAULT)));
                return new String(cipher.doFinal(Base64.decode(stored, Base64.DEFAULT)), "UTF-8");
            } catch (Exception e) {
                throw new IllegalStateException("database password cannot be decrypted", e);
            }
        }
        // 32 random bytes turned into text by AppUtils.bytesToHex. commit writes synchronously, so
        // the passphrase is on disk before any database is created with it.
        byte[] random = new byte[32];
        new SecureRandom().nextBytes(random);
        String password = AppUtils.bytesToHex(random);
        prefs.edit().putString(alias, password).commit();
        // encrypted in place, as DashfaceApplication does with this preference at each start
        if (SecureStorageUtils.supportsKeyStore()) {
            new SecurePrefs(context).encryptPreference(alias);
        }
        return password;
    }

    static SQLiteDatabase db() {
        // Throws instead of returning null, so callers need no null checks. The query helpers
        // below turn that exception into null, -1 or an empty list.
        if (database == null || !database.isOpen()) {
            openDatabase();
        }
        if (database == null) {
            throw new IllegalStateException("smartCRMEnc.sqlite cannot be opened");
        }
        return database;
    }

    public static net.sqlcipher.Cursor rawQuery(String sql, String[] args) {
        return db().rawQuery(sql, args);
    }

    /** The caller closes the cursor; a failed query is logged and its exception passed on. */
    public static net.sqlcipher.Cursor queryCursor(String sql, String[] args) {
        // In test mode each statement is logged before it runs.
        try {
            if (DataRepository.instance != null && DataRepository.instance.isTestMode()) {
                DatabaseLogger.getInstance().writeLog(LogLevel.SQLite, "Statement", sql, null);
            }
            return db().rawQuery(sql, args);
        } catch (RuntimeException e) {
            DatabaseLogger.getInstance().writeLog(LogLevel.Exception, "SQLiteStatement", sql, e);
            throw e;
        }
    }

    /** As queryCursor, null when the query failed. */
    private static net.sqlcipher.Cursor queryOrNull(String sql, String[] args) {
        try {
            return queryCursor(sql, args);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * deleteRows can pass a null array, which takes the overload without arguments.
     */
    public static void execSql(String sql, Object... args) {
        if (args == null || args.length == 0) {
            db().execSQL(sql);
        } else {
            db().execSQL(sql, args);
        }
    }

    /**
     * Binding rules: null becomes SQL NULL. Any Number is bound as a long, so 2.7 would be stored
     * as 2. A Boolean becomes 1 or 0. Anything else is bound as its toString(). The statement is
     * closed even when execution throws.
     */
    static long insert(String sql, Object... args) {
        SQLiteStatement statement = db().compileStatement(sql);
        try {
            for (int i = 0; i < args.length; i++) {
                Object value = args[i];
                if (value == null) {
                    statement.bindNull(i + 1);
                } else if (value instanceof Number) {
                    statement.bindLong(i + 1, ((Number) value).longValue());
                } else if (value instanceof Boolean) {
                    statement.bindLong(i + 1, (Boolean) value ? 1 : 0);
                } else {
                    statement.bindString(i + 1, value.toString());
                }
            }
            return statement.executeInsert();
        } finally {
            statement.close();
        }
    }

    /** The first cell of the first row, or null. */
    public static String queryString(String sql, String[] args) {
        // Null on a failed query, on no row, and on a NULL first cell.
        Cursor cursor = queryOrNull(sql, args);
        if (cursor == null) {
            return null;
        }
        try {
            return cursor.moveToNext() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    /** The first cell of the first row as a number, -1 when there is none. */
    public static int queryCount(String sql, String[] args) {
        // -1 on a failed query or an empty result. A working count(*) therefore gives 0 or more.
        // upsert and saveSaveCache read ids with it, where -1 means no row.
        Cursor cursor = queryOrNull(sql, args);
        if (cursor == null) {
            return -1;
        }
        try {
            return cursor.moveToNext() ? cursor.getInt(0) : -1;
        } finally {
            cursor.close();
        }
    }

    /** The first column of every row. */
    public static List<String> queryStrings(String sql, String[] args) {
        // A failed query gives an empty list, never null.
        List<String> result = new ArrayList<>();
        Cursor cursor = queryOrNull(sql, args);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                result.add(cursor.getString(0));
            }
            cursor.close();
        }
        return result;
    }

    public static List<String> queryForStrings(String sql, String[] args) {
        return queryStrings(sql, args);
    }

    public static void deleteRows(String table, String where, String[] args) {
        // table and where become part of the SQL text, and only args are bound as parameters.
        execSql(String.format("DELETE FROM %s WHERE %s", table, where), (Object[]) args);
    }

    /**
     * The triggers also fire here, but the child tables are emptied by the loop anyway.
     */
    public static void clearAllData() {
        for (String table : TABLES) {
            execSql(String.format("DELETE FROM %s", table));
        }
    }

    /**
     * Inserting without these indexes is faster. Lookups by template and key are slow until
     * createOfflineIndexes runs, or until the next open.
     */
    public static void dropOfflineIndexes() {
        execSql("DROP INDEX IF EXISTS offlineObjectIndex");
        execSql("DROP INDEX IF EXISTS offlineObjectElementIndex");
    }

    public static void createOfflineIndexes() {
        for (String sql : OFFLINE_INDEXES) {
            execSql(sql);
        }
    }

    // --- Offline objects of templates without a table of their own ---

    public static int countOfflineObjects() {
        // -1 when the query fails.
        return queryCount("SELECT count(*) FROM offlineObject", null);
    }

    public static int countObjectsForMetaObject(String metaObjectId) {
        return queryCount("SELECT count(*) FROM offlineObject WHERE metaObjectId = ?", new String[]{metaObjectId});
    }

    /** Stores the rows of a download; replaceExisting (a first load) skips looking for stored rows. */
    public static void saveObjectsForSync(List<MetaObject2> objects, DataRepository repository, MetaObject metaObject, boolean replaceExisting) {
        // An empty or null download writes nothing and opens no transaction.
        if (objects == null || objects.size() == 0) {
            return;
        }
        for (MetaObject2 object : objects) {
            // ObjectSyncTask keeps the CRC in name.
            if (object.crc == null) {
                object.crc = object.name;
            }
        }
        SQLiteDatabase db = db();
        // One transaction for the whole download: if upsert throws, endTransaction rolls back
        // without setTransactionSuccessful, and no row of the batch remains.
        db.beginTransaction();
        try {
            // saveCacheId -1 with fromServer true stores rows as they are on the server and never
            // marks them changed. replaceExisting becomes skipLookup, so a first load only
            // inserts. Merging is off.
            upsert(objects, -1, metaObject, replaceExisting, false, true);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** After a local save: uploads it at once where instant upload is on. */
    public static void saveObjectsForSync(Context context, DataRepository repository) {
        // Only schedules an upload job, and only when instant upload is enabled. Nothing is
        // written here.
        scheduleInstantUpload(context, repository);
    }

    /**
     * Writes records; fromServer marks rows as they are on the server, otherwise a row linked to a
     * save cache entry counts as changed and waits for upload.
     */
    public static void saveOfflineObjects(List<MetaObject2> objects, int saveCacheId, DataRepository repository, boolean updateBinary, MetaObject metaObject, boolean skipLookup, boolean replaceExisting, boolean fromServer) {
        // skipLookup goes on as skipLookup and replaceExisting as mergeExisting. No transaction is
        // opened here.
        upsert(objects, saveCacheId, metaObject, skipLookup, replaceExisting, fromServer);
    }

    public static void saveOfflineObject(MetaObject2 object, int saveCacheId, DataRepository repository, boolean updateBinary, MetaObject metaObject, boolean skipLookup, boolean replaceExisting) {
        List<MetaObject2> objects = new ArrayList<>();
        objects.add(object);
        // Never from the server, so a saveCacheId other than -1 marks the row as changed.
        upsert(objects, saveCacheId, metaObject, skipLookup, replaceExisting, false);
    }

    /**
     * A row from the server does not replace a stored row with a change that waits for upload.
     * mergeExisting keeps the stored fields that a local write does not carry.
     */
    static void upsert(List<MetaObject2> objects, int saveCacheId, MetaObject metaObject, boolean skipLookup, boolean mergeExisting, boolean fromServer) {
        // metaObject must have a key field. Its name supplies a primary key that a record lacks.
        String keyField = metaObject.getKeyField().name;
        for (MetaObject2 object : objects) {
            Map<String, String> fields = object.dataFields != null ? object.dataFields : new HashMap<String, String>();
            if (object.primaryKey == null) {
                // A local record without a key gets the key field's value or a random UUID. Either
                // way it is written back to the object, so later saves find the same row.
                object.primaryKey = fields.containsKey(keyField) ? fields.get(keyField) : UUID.randomUUID().toString();
            }
            long objectId = -1;
            if (!skipLookup) {
                // -1 when no row is stored, and with skipLookup the lookup is not made, so the
                // record is always inserted as a new row.
                objectId = queryCount("SELECT objectId FROM offlineObject WHERE metaObjectId = ? AND primaryKey = ?",
                        new String[]{metaObject.metaObjectId, object.primaryKey});
            }
            // A downloaded row never overwrites a stored row that was edited or deleted on the
            // device and not uploaded yet. For example, a local edit with hasChanged 1 survives
            // the next download of the same key. A stored isNew alone does not block it.
            if (objectId > 0 && fromServer && queryCount("SELECT count(*) FROM offlineObject WHERE objectId = ? AND (hasChanged = 1 OR wasDeleted = 1)",
                    new String[]{String.valueOf(objectId)}) > 0) {
                continue;
            }
            // Stored fields come first and the new ones overwrite those of the same name. Stored
            // {a=1, b=2} with new {b=3} gives {a=1, b=3}. Server rows are never merged.
            if (objectId > 0 && mergeExisting && !fromServer) {
                Map<String, String> stored = loadObjectElements(objectId, metaObject, false);
                stored.putAll(fields);
                fields = stored;
            }
            // A local write that is linked to a queue entry waits for upload. Server rows and
            // unlinked writes count as unchanged.
            boolean changed = !fromServer && saveCacheId != -1;
            if (objectId > 0) {
                // metaObjectId, primaryKey and wasDeleted stay as stored. All field rows are then
                // replaced by the new set.
                execSql("UPDATE offlineObject SET parentId = ?, crc = ?, syncState = ?, isNew = ?, hasChanged = ?, canModify = ?, canDelete = ?, saveCacheId = ? WHERE objectId = ?",
                        object.parentId, object.crc, object.syncState, object.isNew ? 1 : 0, changed ? 1 : 0,
                        object.canModify ? 1 : 0, object.canDelete ? 1 : 0, saveCacheId, objectId);
                execSql("DELETE FROM offlineObjectElement WHERE objectId = ?", objectId);
            } else {
                objectId = insert("INSERT INTO offlineObject (metaObjectId, primaryKey, parentId, crc, syncState, isNew, hasChanged, canModify, canDelete, saveCacheId) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                        metaObject.metaObjectId, object.primaryKey, object.parentId, object.crc, object.syncState,
                        object.isNew, changed, object.canModify, object.canDelete, saveCacheId);
            }
            for (Map.Entry<String, String> field : fields.entrySet()) {
                // A null value is stored as "", so reading it back gives "" rather than null.
                insert("INSERT INTO offlineObjectElement (objectId, name, value) VALUES (?, ?, ?)",
                        objectId, field.getKey(), field.getValue() == null ? "" : field.getValue());
            }
            // The stored id and the template are written back into the caller's object.
            object.objectId = objectId;
            object.metaObjectId = metaObject.metaObjectId;
        }
    }

    /** forDisplay keeps the display fields only. */
    public static Map<String, String> loadObjectElements(long objectId, MetaObject metaObject, boolean forDisplay) {
        return readFields("SELECT name, value FROM offlineObjectElement WHERE objectId = ?", objectId, metaObject, forDisplay);
    }

    /**
     * Builds a name-to-value map from the rows. If a name appears twice, the last row read wins. A
     * failed query gives an empty map.
     */
    static Map<String, String> readFields(String sql, long id, MetaObject metaObject, boolean forDisplay) {
        Map<String, String> fields = new HashMap<>();
        Cursor cursor = queryOrNull(sql, new String[]{String.valueOf(id)});
        if (cursor != null) {
            while (cursor.moveToNext()) {
                fields.put(cursor.getString(0), cursor.getString(1));
            }
            cursor.close();
        }
        // With forDisplay, only the display fields that are actually stored are kept. A null
        // metaObject keeps every field.
        if (forDisplay && metaObject != null) {
            Map<String, String> display = new HashMap<>();
            for (MetaField field : metaObject.getDisplayFields()) {
                if (fields.containsKey(field.name)) {
                    display.put(field.name, fields.get(field.name));
                }
            }
            return display;
        }
        return fields;
    }

    public static void deleteOfflineObject(String metaObjectId, String primaryKey) {
        // Removes the row for good. The trigger takes its field rows along. Unlike
        // markObjectDeleted, nothing is left to upload.
        execSql("DELETE FROM offlineObject WHERE metaObjectId = ? AND primaryKey = ?", metaObjectId, primaryKey);
    }

    public static void markObjectDeleted(String metaObjectId, String primaryKey, int saveCacheId) {
        // The row stays so that the deletion can be uploaded. searchOfflineObjects hides it
        // through wasDeleted = 0.
        execSql("UPDATE offlineObject SET wasDeleted = 1, saveCacheId = ? WHERE metaObjectId = ? AND primaryKey = ?",
                saveCacheId, metaObjectId, primaryKey);
    }

    /** The records that wait for upload; loadFields also reads their fields. */
    public static List<MetaObject2> getOfflineObjects(boolean loadFields) {
        List<MetaObject2> result = new ArrayList<>();
        // Pending rows in insertion order. A failed query gives an empty list.
        Cursor cursor = queryOrNull(String.format("SELECT %s FROM offlineObject WHERE %s ORDER BY objectId", OBJECT_COLUMNS, PENDING), null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                result.add(readObject(cursor));
            }
            cursor.close();
        }
        if (loadFields) {
            for (MetaObject2 object : result) {
                // A null template loads every field.
                object.dataFields = loadObjectElements(object.objectId, null, false);
            }
        }
        return result;
    }

    /**
     * wasDeleted is read into isDeleted, hasChanged into isDirty, and saveCacheId into rowId.
     */
    static MetaObject2 readObject(Cursor cursor) {
        MetaObject2 object = new MetaObject2();
        object.objectId = cursor.getLong(0);
        object.metaObjectId = cursor.getString(1);
        object.primaryKey = cursor.getString(2);
        object.parentId = cursor.getString(3);
        object.isNew = cursor.getInt(4) != 0;
        object.isDeleted = cursor.getInt(5) != 0;
        object.isDirty = cursor.getInt(6) != 0;
        object.syncState = cursor.getInt(7);
        object.canModify = cursor.getInt(8) != 0;
        object.canDelete = cursor.getInt(9) != 0;
        object.rowId = cursor.getInt(10);
        return object;
    }

    /**
     * Searches the records of a template: the "" entry matches any field that contains its text,
     * an entry named after a field matches that field's value ("*" as wildcard).
     */
    public static List<MetaObject2> searchOfflineObjects(Map<String, String> searchFields, String metaObjectId, String viewId, MetaObject metaObject, int page, int pageSize, ValueHolder<Integer> total) {
        // Deleted rows never match, whatever the search.
        StringBuilder where = new StringBuilder("metaObjectId = ? AND wasDeleted = 0");
        List<String> args = new ArrayList<>();
        args.add(metaObjectId);
        if (searchFields != null) {
            for (Map.Entry<String, String> entry : searchFields.entrySet()) {
                String value = entry.getValue();
                // Blank values are skipped, so an all-blank search lists every record of the
                // template.
                if (value == null || value.trim().isEmpty()) {
                    continue;
                }
                // "*" becomes SQL's "%". The "" entry is wrapped in "%", so "ab*c" becomes
                // "%ab%c%" and matches anywhere in any field. A named field gets no wrapping:
                // "ab*" matches values that start with "ab", and "ab" matches only the whole
                // value. LIKE ignores ASCII case.
                value = value.trim().replace("*", "%");
                if (entry.getKey().equals("")) {
                    where.append(" AND objectId IN (SELECT objectId FROM offlineObjectElement WHERE value LIKE ?)");
                    args.add("%" + value + "%");
                } else if (metaObject.fields.containsKey(entry.getKey())) {
                    where.append(" AND objectId IN (SELECT objectId FROM offlineObjectElement WHERE name = ? AND value LIKE ?)");
                    // Names that are not fields of the template are skipped. metaObject must be
                    // non-null whenever a named entry has a value.
                    args.add(entry.getKey());
                    args.add(value);
                }
            }
        }
        String[] params = args.toArray(new String[0]);
        if (total != null) {
            // The total covers all pages. A failed count, -1, is shown as 0.
            total.value = Math.max(0, queryCount("SELECT count(*) FROM offlineObject WHERE " + where, params));
        }
        // Page 3 with a size of 20 gives LIMIT 20 OFFSET 40. Pages 0 and 1 both start at offset 0.
        // A page size of 0 or less returns every match.
        String limit = pageSize > 0 ? String.format(" LIMIT %d OFFSET %d", pageSize, Math.max(0, page - 1) * pageSize) : "";
        List<MetaObject2> result = new ArrayList<>();
        Cursor cursor = queryOrNull(String.format("SELECT %s FROM offlineObject WHERE %s ORDER BY objectId%s", OBJECT_COLUMNS, where, limit), params);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                result.add(readObject(cursor));
            }
            cursor.close();
        }
        // One extra query for each record found.
        for (MetaObject2 object : result) {
            object.dataFields = loadObjectElements(object.objectId, metaObject, false);
        }
        return result;
    }

    // --- Save cache ---

    /**
     * Queues a save or delete for upload and returns its id. A record has one entry: a later
     * save of the same key adds its fields to that entry, which stays new if it was.
     */
    public static int saveSaveCache(String metaObjectId, boolean isNew, boolean isDeleted, Map<String, String> fields, String keyFieldName, String name, String parentId) {
        // Without a key, no stored entry is looked for, so each save makes a new entry.
        String primaryKey = fields != null && keyFieldName != null ? fields.get(keyFieldName) : null;
        int id = -1;
        if (primaryKey != null && !primaryKey.isEmpty()) {
            id = queryCount("SELECT id FROM savecache WHERE metaObjectId = ? AND primaryKey = ?", new String[]{metaObjectId, primaryKey});
        }
        SQLiteDatabase db = db();
        db.beginTransaction();
        try {
            if (id > 0) {
                // isNew can only be set, never cleared: an entry made new and then saved again
                // with isNew false stays new. isDeleted, name and parentId take the latest values.
                execSql("UPDATE savecache SET isNew = (isNew OR ?), isDeleted = ?, name = ?, parentId = ? WHERE id = ?",
                        isNew ? 1 : 0, isDeleted ? 1 : 0, name, parentId, id);
            } else {
                // The new row id, cast to int.
                id = (int) insert("INSERT INTO savecache (metaObjectId, primaryKey, isNew, isDeleted, keyFieldName, name, parentId) VALUES (?, ?, ?, ?, ?, ?, ?)",
                        metaObjectId, primaryKey, isNew, isDeleted, keyFieldName, name, parentId);
            }
            if (fields != null) {
                for (Map.Entry<String, String> field : fields.entrySet()) {
                    // Fields are replaced one name at a time, and names not in this save stay.
                    // Entry {a=1, b=2} saved with {b=3} becomes {a=1, b=3}.
                    execSql("DELETE FROM savecachefield WHERE savecacheId = ? AND name = ?", id, field.getKey());
                    insert("INSERT INTO savecachefield (savecacheId, name, value) VALUES (?, ?, ?)",
                            id, field.getKey(), field.getValue() == null ? "" : field.getValue());
                }
            }
            // The entry and its fields are committed together or not at all.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return id;
    }

    /** Drops the entry; the record that it was queued for no longer counts as changed. */
    public static void deleteSaveCache(int rowId) {
        // Deleting the entry also deletes its fields through the trigger. The linked records then
        // drop back to unchanged, with saveCacheId -1.
        execSql("DELETE FROM savecache WHERE id = ?", rowId);
        execSql("UPDATE offlineObject SET hasChanged = 0, saveCacheId = -1 WHERE saveCacheId = ?", rowId);
    }

    /** The queued entries other than excludeRowIds; loadFields also reads their fields. */
    public static ArrayList<MetaObject2> loadSaveCaches(List<Integer> excludeRowIds, DataRepository repository, boolean loadFields) {
        ArrayList<MetaObject2> result = new ArrayList<>();
        // Ordered by id, so entries come out in the order they were first queued.
        Cursor cursor = queryOrNull("SELECT id, metaObjectId, primaryKey, isNew, isDeleted, name, parentId FROM savecache ORDER BY id", null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                int id = cursor.getInt(0);
                if (excludeRowIds != null && excludeRowIds.contains(id)) {
                    continue;
                }
                MetaObject2 object = new MetaObject2();
                // objectId -1 marks a queue entry rather than a stored record, and rowId carries
                // the entry id.
                object.objectId = -1;
                object.rowId = id;
                object.metaObjectId = cursor.getString(1);
                object.primaryKey = cursor.getString(2);
                object.isNew = cursor.getInt(3) != 0;
                object.isDeleted = cursor.getInt(4) != 0;
                object.isDirty = true;
                object.name = cursor.getString(5);
                object.parentId = cursor.getString(6);
                result.add(object);
            }
            cursor.close();
        }
        if (loadFields) {
            // repository is required here. An entry whose template is unknown gets all of its
            // fields.
            repository.loadTemplates();
            for (MetaObject2 object : result) {
                object.dataFields = loadSaveCacheFields(object.rowId, repository.templates.get(object.metaObjectId), false);
            }
        }
        return result;
    }

    public static Map<String, String> loadSaveCacheFields(int rowId, MetaObject metaObject, boolean forDisplay) {
        return readFields("SELECT name, value FROM savecachefield WHERE savecacheId = ?", rowId, metaObject, forDisplay);
    }

    // --- Cached online results ---

    /** The key under which a search's results are cached: its fields sorted by name. */
    public static String concatValues(Map<String, String> values) {
        // Sorted by name, so {b=2, a=1} gives "a=1;b=2;" whatever the map's order. A null value
        // appears as "null".
        StringBuilder key = new StringBuilder();
        if (values != null) {
            for (Map.Entry<String, String> entry : new TreeMap<>(values).entrySet()) {
                key.append(entry.getKey()).append('=').append(entry.getValue()).append(';');
            }
        }
        return key.toString();
    }

    /** One page of results that ViewDefinition cached for this view and search. */
    public static List<MetaObject2> searchCachedResults(String metaObjectId, String viewId, String searchKey, int page, String keyFieldName) {
        List<MetaObject2> result = new ArrayList<>();
        // viewId, searchKey and page must match the stored values exactly. A failed query gives an
        // empty list.
        Cursor cursor = queryOrNull("SELECT id, canModify, canDelete FROM searchresult WHERE metaViewId = ? AND searchKey = ? AND page = ? ORDER BY id",
                new String[]{viewId, searchKey, String.valueOf(page)});
        if (cursor == null) {
            return result;
        }
        while (cursor.moveToNext()) {
            MetaObject2 object = new MetaObject2();
            object.metaObjectId = metaObjectId;
            object.canModify = cursor.getInt(1) != 0;
            object.canDelete = cursor.getInt(2) != 0;
            object.IsCached = true;
            object.dataFields = readFields("SELECT name, value FROM searchresultfield WHERE searchresultid = ?", cursor.getLong(0), null, false);
            // Null when the cached fields lack the key field.
            object.primaryKey = object.dataFields.get(keyFieldName);
            result.add(object);
        }
        cursor.close();
        return result;
    }

    // --- Turnover ---

    /** Stores a category and its children (as loaded one level deep) with their data points. */
    public static void saveTurnover(Category category) {
        // Only the category and its direct children are stored, in one transaction. Grandchildren
        // of the passed tree are not written.
        SQLiteDatabase db = db();
        db.beginTransaction();
        try {
            saveCategory(category);
            if (category.children != null) {
                for (Category child : category.children) {
                    saveCategory(child);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    static void saveCategory(Category category) {
        // Replaces the row with the same id. The data points are replaced as a whole.
        execSql("INSERT OR REPLACE INTO turnover (id, parentId, name, isLeaf, sequence) VALUES (?, ?, ?, ?, ?)",
                category.id, category.parentId, category.name, category.isLeaf ? 1 : 0, category.sequence);
        execSql("DELETE FROM turnoverpoint WHERE turnoverId = ?", category.id);
        if (category.dataPoints != null) {
            for (DataPoint point : category.dataPoints) {
                // Stored in whole seconds: a date of 1500 ms becomes 1 and is read back as 1000
                // ms.
                execSql("INSERT INTO turnoverpoint (turnoverId, date, value) VALUES (?, ?, ?)",
                        category.id, point.date.getTimeInMillis() / 1000, point.value);
            }
        }
    }

    /** The stored category, with its children when withChildren is set; null if none is stored. */
    public static Category loadTurnover(String id, boolean withChildren) {
        List<Category> found = loadCategory("SELECT id, parentId, name, isLeaf, sequence FROM turnover WHERE id = ?", id);
        if (found.isEmpty()) {
            return null;
        }
        Category category = found.get(0);
        if (withChildren) {
            // Children are ordered by sequence and linked to their parent. hasChildren becomes
            // true only if at least one child is stored.
            for (Category child : loadCategory("SELECT id, parentId, name, isLeaf, sequence FROM turnover WHERE parentId = ? ORDER BY sequence", id)) {
                child.parent = category;
                category.children.add(child);
                category.hasChildren = true;
            }
        }
        return category;
    }

    static List<Category> loadCategory(String sql, String id) {
        List<Category> categories = new ArrayList<>();
        Cursor cursor = queryOrNull(sql, new String[]{id});
        if (cursor != null) {
            while (cursor.moveToNext()) {
                Category category = new Category(cursor.getString(0), cursor.getString(2));
                category.parentId = cursor.getString(1);
                category.isLeaf = cursor.getInt(3) != 0;
                category.sequence = cursor.getInt(4);
                categories.add(category);
            }
            cursor.close();
        }
        for (Category category : categories) {
            Cursor points = queryOrNull("SELECT date, value FROM turnoverpoint WHERE turnoverId = ? ORDER BY date", new String[]{category.id});
            if (points != null) {
                while (points.moveToNext()) {
                    DataPoint point = new DataPoint();
                    // Read back as GMT calendars, from seconds times 1000.
                    point.date = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
                    point.date.setTimeInMillis(points.getLong(0) * 1000);
                    point.value = points.getDouble(1);
                    category.dataPoints.add(point);
                }
                points.close();
            }
        }
        return categories;
    }

    /** Deletes a category with everything below it. */
    public static void deleteTurnoverById(String id) {
        // Walks down from the id. For A→B→C, the tree is {A, B, C}. UNION drops rows already
        // found, so a cycle ends the walk. Points are deleted first, while the turnover rows the
        // walk follows still exist.
        String tree = "WITH RECURSIVE tree(id) AS (SELECT ? UNION SELECT turnover.id FROM turnover JOIN tree ON turnover.parentId = tree.id) ";
        execSql(tree + "DELETE FROM turnoverpoint WHERE turnoverId IN tree", id);
        execSql(tree + "DELETE FROM turnover WHERE id IN tree", id);
    }

    // --- Sync control ---

    public static boolean isSyncRunning(Context context) {
        // Kept in the preferences, so it outlives the process. It stays true until
        // setSyncRunning(false).
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("SYNC_RUNNING", false);
    }

    public static boolean isSyncRunningDummy() {
        return isSyncRunning(DashfaceApplication.instance);
    }

    public static void setSyncRunning(boolean running, Context context) {
        // commit writes synchronously, so another process or job sees the flag at once.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("SYNC_RUNNING", running).commit();
    }

    /** Asks the running sync (OfflineSyncImpl, DownloadController) to stop. */
    public static void abortSync(Context context) {
        // A local broadcast: only receivers registered for the action in this process get it.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("CANCEL_CURRENT_SYNC"));
    }

    /** Records whether the sync went well; a sync that starts clears the busy server mark. */
    public static void finishSync(boolean succeeded, Context context, String message) {
        // Success clears the busy mark. A failure leaves it as it was.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean("LastDownloadSyncSucceed", succeeded);
        if (succeeded) {
            editor.putBoolean("SyncServerBusy", false);
        }
        editor.commit();
        if (message != null && !message.isEmpty()) {
            DatabaseLogger.getInstance().writeLog(LogLevel.Info, "Sync", message, null);
        }
    }

    /** A sync that the user starts runs on any network; an automatic one needs automatic mode. */
    public static void startSyncIfAllowed(Context context, boolean userStarted) {
        // Checked in this order: a sync already running, automatic mode for syncs the user did not
        // start, then any connected network.
        if (isSyncRunning(context)) {
            return;
        }
        if (!userStarted && !new OfflineSettings(context).isAutoOfflineActive()) {
            return;
        }
        if (!isNetworkConnected(context)) {
            return;
        }
        new OfflineSyncImpl().startBackgroundSync(context, null, false);
    }

    /** Runs SyncJobService every syncInterval minutes while automatic offline mode is on. */
    public static void scheduleSyncJob(Context context) {
        // Turning automatic mode off cancels the periodic job. Otherwise the interval is in
        // minutes, so 30 gives 1800000 ms, and scheduling again replaces the previous schedule.
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        OfflineSettings settings = new OfflineSettings(context);
        if (!settings.isAutoOfflineActive()) {
            scheduler.cancel(SYNC_JOB_ID);
            return;
        }
        scheduler.schedule(new JobInfo.Builder(SYNC_JOB_ID, new ComponentName(context, SyncJobService.class))
                .setPeriodic(settings.syncInterval * 60000L)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .build());
    }

    /** Downloads the templates with the ids in jsonIds (a JSON array) in SyncJobService. */
    public static void scheduleDownloadJob(Context context, String jsonIds, boolean skipCheckSync) {
        // Both extras go to SyncJobService. A second call before the job runs replaces the first,
        // ids included.
        PersistableBundle extras = new PersistableBundle();
        extras.putString("downloadObjects", jsonIds);
        extras.putBoolean("SkipCheckSync", skipCheckSync);
        schedule(context, DOWNLOAD_JOB_ID, extras);
    }

    /** Uploads the pending changes in SyncJobService, where the server allows instant upload. */
    public static void scheduleInstantUpload(Context context, DataRepository repository) {
        // Nothing is scheduled unless the server configuration enables instant upload.
        if (!repository.config.instantUploadEnabled) {
            return;
        }
        PersistableBundle extras = new PersistableBundle();
        extras.putBoolean("IS_INSTANT_UPLOAD_JOB", true);
        schedule(context, INSTANT_UPLOAD_JOB_ID, extras);
    }

    static void schedule(Context context, int jobId, PersistableBundle extras) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Each job needs a network of any kind, and a job with the same id that is still pending
        // is replaced.
        scheduler.schedule(new JobInfo.Builder(jobId, new ComponentName(context, SyncJobService.class))
                .setExtras(extras)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .build());
    }

    /** Writes the upload errors (primary key to message) for the download center. */
    public static void saveUploadErrorDictionary(Map<String, String> errors, Context context) {
        // Jackson writes the map as one JSON object, and null as {}. A write failure is only
        // logged.
        try {
            new ObjectMapper().writeValue(new File(context.getFilesDir(), "UploadErrorDictionary.archive"),
                    errors != null ? errors : new HashMap<String, String>());
        } catch (Exception e) {
            DatabaseLogger.getInstance().writeLog(LogLevel.Exception, "Sync", "UploadErrorDictionary", e);
        }
    }

    public static void showSyncProgress(Context context, int total) {
        showSyncProgressWithText(context, total, 0, null);
    }

    public static void showSyncProgressWithText(Context context, int total, int current, String name) {
        // With a name the text reads like "Name (2/5)", and without one "0/5". The ongoing
        // notification stays until cancelSyncNotification removes the same id.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "dashface_channel_01")
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(name != null ? String.format("%s (%d/%d)", name, current, total) : String.format("%d/%d", current, total))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .setProgress(total, current, false);
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(SYNC_NOTIFICATION_ID, builder.build());
    }

    public static void cancelSyncNotification(Context context) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(SYNC_NOTIFICATION_ID);
    }

    public static void setServerBusyNotification(boolean busy, Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("SyncServerBusy", busy).commit();
    }

    /**
     * Whether the server offers a feature: each came with the service version named here, in the
     * order of FeatureFlag.
     */
    public static boolean isFeatureSupported(FeatureFlag flag) {
        // Indexed by FeatureFlag ordinal, so the array follows the enum's order.
        String[] since = {"5.0", "5.0", "5.1", "5.2", "6.0"};
        DataRepository repository = DataRepository.instance;
        String version = repository != null && repository.config != null ? repository.config.serviceVersion : null;
        // No repository, no config or no version reported means no feature counts as supported.
        if (version == null || version.isEmpty()) {
            return false;
        }
        // Supported unless AppUtils.isVersionGreater finds the feature's version greater than the
        // server's.
        return !AppUtils.isVersionGreater(since[flag.ordinal()], version);
    }

    public static boolean isNetworkConnected(Context context) {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isWifiConnected(Context context) {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // Only the active network counts, and it must be both connected and Wi-Fi.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    // --- Device helpers ---

    /** Calls back at once when the permission is granted, else after the user answers. */
    public static void requestPermission(RootViewActivity activity, String permission, ResultCallback callback) {
        // When the permission is already granted, the callback gets true at once and nothing is
        // stored.
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
            callback.onResult(true);
            return;
        }
        // Only one request can wait at a time: a second call replaces the stored callback of the
        // first.
        permissionCallback = callback;
        ActivityCompat.requestPermissions(activity, new String[]{permission}, PERMISSION_REQUEST_CODE);
    }

    public static String getDisplayName(Context context, Uri uri) {
        Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
        if (cursor != null) {
            try {
                // A missing row or a NULL name falls back to the last segment of the URI path.
                if (cursor.moveToFirst() && !cursor.isNull(0)) {
                    return cursor.getString(0);
                }
            } finally {
                cursor.close();
            }
        }
        return uri.getLastPathSegment();
    }

    /** The file behind a file or media URI; null when there is none. */
    public static String getFilePathFromUri(Context context, Uri uri) {
        // A file URI gives its path directly. Other URIs are asked for the media DATA column,
        // which is null when the provider has no such column or no row.
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            int column = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
            return column != -1 && cursor.moveToFirst() ? cursor.getString(column) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * Reads the whole file. An IOException reaches the caller.
     */
    public static String computeFileMd5(File file) throws Exception {
        // Plain lower-case hex in byte order, as the server's Checksum (AppUtils.bytesToHex is the reversed, spaced NFC tag form).
        return Files.asByteSource(file).hash(Hashing.md5()).toString();
    }

    public static String regionToJson(Region region) {
        try {
            JSONObject json = new JSONObject();
            // JSONObject.put with a null value removes the key, so absent ids are left out instead
            // of being written as null.
            json.put("uniqueId", region.getUniqueId());
            json.put("id1", region.getId1() != null ? region.getId1().toString() : null);
            json.put("id2", region.getId2() != null ? region.getId2().toString() : null);
            json.put("id3", region.getId3() != null ? region.getId3().toString() : null);
            return json.toString();
        } catch (JSONException e) {
            return "{}";
        }
    }

    public static String beaconToJson(Beacon beacon) {
        try {
            JSONObject json = new JSONObject();
            json.put("id1", beacon.getId1() != null ? beacon.getId1().toString() : null);
            json.put("id2", beacon.getId2() != null ? beacon.getId2().toString() : null);
            json.put("id3", beacon.getId3() != null ? beacon.getId3().toString() : null);
            json.put("rssi", beacon.getRssi());
            json.put("txPower", beacon.getTxPower());
            // JSONObject.put throws for NaN or an infinite double, so such a distance makes the
            // whole result "{}".
            json.put("distance", beacon.getDistance());
            return json.toString();
        } catch (JSONException e) {
            return "{}";
        }
    }
}
