/*
 * Opens and serves an SQLCipher-encrypted offline database whose handle lives in a static field
 * shared by all instances. Opening loads the native libraries, applies the hook and runs
 * upgradeSchema inside a transaction, which adds missing columns to dashfaceUpdateSequence and to
 * the data tables. Callers then use execute and queryCursor, which log each statement and run it
 * on getDatabase, which reopens the database when the handle is null. The column-list builders
 * produce SELECT lists, readUpdate turns the resulting rows into MetaObject2 records, and
 * getPendingUpdates walks dashfaceUpdateSequence to load the records it references.
 */
package app.backup.database;

import android.content.Context;
import android.database.Cursor;
import android.os.Debug;
import android.util.Log;

import de.bralevel.dashface.DashfaceApplication;

import app.logging.DatabaseLogger;
import app.logging.LogLevel;
import app.model.MetaObject2;
import app.model.DataRepository;
import app.model.MetaField;
import app.model.MetaObject;
import app.offline.sync.OfflineSyncManager;
import app.util.ArrayFormatter;
import app.util.AppUtils;

import java.io.File;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDatabaseHook;

// Access to the encrypted offline database (offlineDatabase.sqlite).
public class OfflineDatabase {
    /**
     * One handle is shared by every instance. openDatabase reuses it while it is open, and
     * getDatabase reopens it when it is null, which is the state left after a failed open.
     */
    public static SQLiteDatabase database;
    public static boolean pendingOptimize;
    /**
     * Passed to every open. preKey does nothing, and postKey runs once the key has been applied.
     */
    public static SQLiteDatabaseHook databaseHook = new SQLiteDatabaseHook() {
        @Override
        public void preKey(SQLiteDatabase database) {
        }

        @Override
        public void postKey(SQLiteDatabase database) {
            // cipher_migrate lets SQLCipher upgrade a file written in an older SQLCipher format
            // before any other statement reads it.
            database.rawExecSQL("PRAGMA cipher_migrate");
        }
    };

    // System columns present on every data table; column name -> SQLite type/default clause.
    public final LinkedHashMap<String, String> metaColumns = new LinkedHashMap<>();
    public Context context;
    public DataRepository metaRegistry;
    public NumberFormat numberFormat;

    /**
     * The context is taken from the repository, so the repository must already carry one. The
     * NumberFormat follows the device's default locale.
     */
    public OfflineDatabase(DataRepository dataRepository) {
        this.metaRegistry = dataRepository;
        this.context = dataRepository.context;
        this.numberFormat = NumberFormat.getInstance(Locale.getDefault());
        metaColumns.put("isNew", "BOOLEAN DEFAULT 1");
        metaColumns.put("canModify", "BOOLEAN");
        metaColumns.put("canDelete", "BOOLEAN");
        metaColumns.put("syncState", "INTEGER");
        metaColumns.put("isDeleted", "BOOLEAN");
        metaColumns.put("isClientCreated", "BOOLEAN DEFAULT 1");
        metaColumns.put("metaViewId", "TEXT");
        metaColumns.put("dashfaceChanged", "INTEGER DEFAULT 0");
        // Opened after metaColumns is filled, so column lists built during upgradeSchema hold the
        // system columns.
        openDatabase();
    }

    // Adds the columns that older versions of dashfaceUpdateSequence lack.
    public final void upgradeSchema() {
        ArrayList columnNames = new ArrayList();
        Cursor queryCursor = queryCursor("PRAGMA table_info(dashfaceUpdateSequence);", null);
        if (queryCursor == null) {
            return;
        }
        while (queryCursor.moveToNext()) {
            columnNames.add(queryCursor.getString(queryCursor.getColumnIndex("name")));
        }
        queryCursor.close();
        // An empty column list means dashfaceUpdateSequence does not exist yet, so nothing is
        // altered.
        if (columnNames.size() == 0) {
            return;
        }
        // Each ALTER runs only when its column is missing, so calling upgradeSchema on every open
        // adds each column at most once. Any failure propagates, and the transaction in
        // openDatabase then rolls back every change made here.
        if (!columnNames.contains("Created")) {
            execute("ALTER TABLE dashfaceUpdateSequence ADD COLUMN Created DATETIME", null);
        }
        if (!columnNames.contains("Changed")) {
            execute("ALTER TABLE dashfaceUpdateSequence ADD COLUMN Changed DATETIME", null);
        }
        if (!columnNames.contains("isClientCreated")) {
            execute("ALTER TABLE dashfaceUpdateSequence ADD COLUMN isClientCreated BOOLEAN DEFAULT 1", null);
            // Backfills Changed. For each pending update whose IsSynced flag is false and whose
            // template is loaded, the sequence row matched by template name and primary key
            // receives the current timestamp.
            Iterator<MetaObject2> it = getPendingUpdates(false).iterator();
            while (it.hasNext()) {
                MetaObject2 next = it.next();
                if (!next.IsSynced) {
                    DataRepository dataRepository = this.metaRegistry;
                    dataRepository.loadTemplates();
                    MetaObject metaObject = dataRepository.templates.get(next.metaObjectId);
                    // Entries whose template is not loaded are skipped rather than stamped.
                    if (metaObject == null) {
                        continue;
                    }
                    execute("UPDATE dashfaceUpdateSequence SET Changed = CURRENT_TIMESTAMP WHERE MetaObjectName = ? AND PrimaryKey = ?", new String[]{metaObject.name, next.primaryKey});
                }
            }
        }
        // Adding DeleteAfterSync also drops triggers through SchemaManager. It then adds
        // dashfaceChanged to each offline-capable table and to that table's _Backup twin, and
        // nothing in this method recreates the dropped triggers.
        if (!columnNames.contains("DeleteAfterSync")) {
            execute("ALTER TABLE dashfaceUpdateSequence ADD COLUMN DeleteAfterSync BOOLEAN DEFAULT 1", null);
            SchemaManager schemaManager = new SchemaManager(this.metaRegistry);
            schemaManager.dropTriggers();
            DataRepository repository = schemaManager.metaRegistry;
            repository.loadTemplates();
            for (MetaObject metaObject : repository.templates.values()) {
                if (metaObject.isOfflineCapable()) {
                    // Table names are wrapped in double quotes, so names containing spaces or
                    // keywords still parse.
                    schemaManager.execute(String.format("ALTER TABLE \"%s\" ADD COLUMN dashfaceChanged INTEGER DEFAULT 0", metaObject.name), null);
                    schemaManager.execute(String.format("ALTER TABLE \"%s_Backup\" ADD COLUMN dashfaceChanged INTEGER DEFAULT 0", metaObject.name), null);
                }
            }
        }
    }

    // --- Public facade ---

    public SQLiteDatabase getDatabase() {
        // When the shared handle is null, the context switches to the application instance and a
        // repository is created if there is none, because openDatabase and upgradeSchema need
        // both. The method still returns null if opening fails again.
        if (database == null) {
            DashfaceApplication application = DashfaceApplication.instance;
            this.context = application;
            if (this.metaRegistry == null) {
                this.metaRegistry = new DataRepository(application);
            }
            openDatabase();
        }
        return database;
    }

    /**
     * Returns -1 when the query fails, because queryForInt maps errors to -1.
     */
    public int countRows(MetaObject metaObject) {
        return queryForInt(String.format("SELECT count(*) FROM [%s]", metaObject.name), null);
    }

    public void optimizeAndVacuum() {
        Log.i("dashface", "performing PRAGMA optimize");
        execute("PRAGMA optimize", null);
        Log.i("dashface", "performing VACUUM");
        execute("VACUUM", null);
        pendingOptimize = false;
    }

    /**
     * Lists the system columns from metaColumns, then the display fields, then the key field if it
     * is not a display field, so readUpdate can set primaryKey. Each entry reads [table].[column]
     * as [column]. For a table Orders with display field Name and key Id, the list ends with
     * [Orders].[Name] as [Name] and [Orders].[Id] as [Id].
     */
    public final String buildFullColumnList(MetaObject metaObject) {
        ArrayList columns = new ArrayList();
        String tableName = metaObject.name;
        Iterator<String> it = metaColumns.keySet().iterator();
        while (it.hasNext()) {
            String next = it.next();
            columns.add(String.format("[%s].[%s] as [%s]", tableName, next, next));
        }
        Iterator<MetaField> fieldIterator = metaObject.getDisplayFields().iterator();
        while (fieldIterator.hasNext()) {
            MetaField next = fieldIterator.next();
            columns.add(String.format("[%s].[%s] as [%s]", tableName, next.name, next.name));
        }
        if (!metaObject.getDisplayFields().contains(metaObject.getKeyField())) {
            columns.add(String.format("[%s].[%s] as [%s]", tableName, metaObject.getKeyField().name, metaObject.getKeyField().name));
        }
        return ArrayFormatter.join(columns, ", ");
    }

    /**
     * Does nothing while the shared handle is open. Otherwise it loads the SQLCipher native
     * libraries, creates the databases directory when the file is missing, and opens or creates
     * offlineDatabase.sqlite with the OfflineSyncManager password and databaseHook.
     */
    public void openDatabase() {
        SQLiteDatabase sQLiteDatabase = database;
        if (sQLiteDatabase == null || !sQLiteDatabase.isOpen()) {
            SQLiteDatabase.loadLibs(this.context);
            File databasePath = this.context.getDatabasePath("offlineDatabase.sqlite");
            try {
                if (!databasePath.exists()) {
                    databasePath.getParentFile().mkdirs();
                }
                // The static field is assigned before upgradeSchema runs, so execute and
                // queryCursor inside the upgrade reach this handle through getDatabase instead of
                // opening again.
                database = SQLiteDatabase.openDatabase(databasePath.getPath(), OfflineSyncManager.getDatabasePassword(this.context), null, SQLiteDatabase.CREATE_IF_NECESSARY, databaseHook);
                // Runs on every fresh open inside one transaction. If it throws, the changes are
                // rolled back and the handle is closed and cleared, so a later call retries it.
                database.beginTransaction();
                try {
                    upgradeSchema();
                    database.setTransactionSuccessful();
                } finally {
                    database.endTransaction();
                }
                // Issued after the transaction has ended and on each fresh open, because this
                // setting belongs to the connection rather than to the file.
                execute("PRAGMA synchronous=FULL", null);
            } catch (Exception e) {
                Log.e("dashface", "opening offline database failed", e);
                if (database != null) {
                    database.close();
                    database = null;
                }
            }
        }
    }

    // --- Raw execution ---

    public net.sqlcipher.Cursor queryCursor(String str, String[] strArr) {
        // Statements are logged verbosely only while the application's connected flag is set or a
        // debugger is attached.
        if (DashfaceApplication.instance.connected || Debug.isDebuggerConnected()) {
            Log.v("DB", str);
            Log.v("DB", "Args: " + ArrayFormatter.join(strArr, ", "));
        }
        try {
            if (DataRepository.instance.isTestMode()) {
                DatabaseLogger.getInstance().writeLog(LogLevel.SQLite, "Statement", String.format("%s, arg:%s", str, ArrayFormatter.join(strArr, ", ")), null);
            }
            // Any exception, including one raised because the handle is null after a failed open,
            // is caught and becomes a null return, so callers must check for null. A returned
            // cursor belongs to the caller, who must close it.
            return getDatabase().rawQuery(str, strArr);
        } catch (Exception e) {
            e.printStackTrace();
            if (DataRepository.instance.isTestMode()) {
                DatabaseLogger.getInstance().writeLog(LogLevel.Exception, "SQLiteStatement", str, e);
            }
            return null;
        }
    }

    /**
     * Runs a statement that returns no rows. Unlike queryCursor it catches nothing, so SQL errors
     * reach the caller, which is what lets openDatabase roll back a failing upgrade.
     */
    public void execute(String str, Object[] objArr) {
        if (DashfaceApplication.instance.connected || Debug.isDebuggerConnected()) {
            Log.v("DB", str);
        }
        // A null handle means opening failed, and the statement is then dropped without any error.
        if (getDatabase() == null) {
            return;
        }
        if (objArr == null) {
            if (DataRepository.instance.isTestMode()) {
                DatabaseLogger.getInstance().writeLog(LogLevel.SQLite, "Statement", str, null);
            }
            getDatabase().execSQL(str);
            return;
        }
        if (DashfaceApplication.instance.connected || Debug.isDebuggerConnected()) {
            Log.v("DB", new StringBuilder("Args: ").append(ArrayFormatter.join(objArr, ", ")).toString());
        }
        if (DataRepository.instance.isTestMode()) {
            DatabaseLogger.getInstance().writeLog(LogLevel.SQLite, "Statement", String.format("%s, arg:%s", str, ArrayFormatter.join(objArr, ", ")), null);
        }
        getDatabase().execSQL(str, objArr);
    }

    // --- Row/value helpers ---

    public String buildColumnList(MetaObject metaObject) {
        // Uses the same [table].[column] as [column] form as buildFullColumnList but covers every
        // key of metaObject.fields after the system columns. The loop ends through the return once
        // the metaColumns iterator is exhausted.
        ArrayList columns = new ArrayList();
        String tableName = metaObject.name;
        Iterator<String> it = metaColumns.keySet().iterator();
        while (true) {
            if (it.hasNext()) {
                String next = it.next();
                columns.add(String.format("[%s].[%s] as [%s]", tableName, next, next));
            } else {
                Iterator<String> fieldIterator = metaObject.fields.keySet().iterator();
                while (fieldIterator.hasNext()) {
                    String fieldName = fieldIterator.next();
                    columns.add(String.format("[%s].[%s] as [%s]", tableName, fieldName, fieldName));
                }
                return ArrayFormatter.join(columns, ", ");
            }
        }
    }

    // --- Pending-update queries ---

    public List<MetaObject2> getPendingUpdates(boolean loadValues) {
        // Makes two passes over dashfaceUpdateSequence, each in rowid order. The first keeps
        // entries whose isClientCreated column, read into IsSynced, is nonzero. The second keeps
        // every entry that has a Changed value and marks it isNew = false. Entries from the first
        // pass come first in the result, and rows whose referenced data row no longer exists are
        // skipped because loadUpdateByRowId returns null for them.
        ArrayList result = new ArrayList();
        ArrayList<MetaObject2> createdEntries = new ArrayList<>();
        ArrayList changedEntries = new ArrayList();
        Cursor queryCursor = queryCursor("SELECT MetaObjectName, ReferenceRowId FROM dashfaceUpdateSequence ORDER BY rowid", null);
        if (queryCursor != null) {
            try {
                while (queryCursor.moveToNext()) {
                    MetaObject template = this.metaRegistry.findTemplateByName(queryCursor.getString(queryCursor.getColumnIndex("MetaObjectName")));
                    long rowId = queryCursor.getLong(queryCursor.getColumnIndex("ReferenceRowId"));
                    MetaObject2 update = loadUpdateByRowId(template, rowId, loadValues, true);
                    if (update != null && update.IsSynced) {
                        createdEntries.add(update);
                    }
                }
            } finally {
                queryCursor.close();
            }
        }
        Cursor changedCursor = queryCursor("SELECT MetaObjectName, ReferenceRowId FROM dashfaceUpdateSequence WHERE Changed IS NOT NULL ORDER BY rowid", null);
        if (changedCursor != null) {
            try {
                while (changedCursor.moveToNext()) {
                    MetaObject template = this.metaRegistry.findTemplateByName(changedCursor.getString(changedCursor.getColumnIndex("MetaObjectName")));
                    long rowId = changedCursor.getLong(changedCursor.getColumnIndex("ReferenceRowId"));
                    MetaObject2 update = loadUpdateByRowId(template, rowId, loadValues, true);
                    if (update != null) {
                        update.isNew = false;
                        changedEntries.add(update);
                    }
                }
            } finally {
                changedCursor.close();
            }
        }
        result.addAll(createdEntries);
        result.addAll(changedEntries);
        return result;
    }

    /**
     * Non-key values are converted and kept only when loadValues or displayFieldsOnly is set. The
     * key field is always read raw, so primaryKey is set either way.
     */
    public MetaObject2 readUpdate(MetaObject metaObject, net.sqlcipher.Cursor cursor, boolean loadValues, boolean displayFieldsOnly) {
        // System columns go into typed fields on the record: isClientCreated feeds IsSynced and
        // metaViewId feeds parentId. Field columns go into a map keyed by column name, which also
        // holds METAOBJECT_NAME. Columns that match neither are ignored.
        MetaObject2 dataRecord = new MetaObject2();
        dataRecord.metaObjectId = metaObject.metaObjectId;
        HashMap hashMap = new HashMap();
        hashMap.put("METAOBJECT_NAME", metaObject.name);
        for (String columnName : cursor.getColumnNames()) {
            int columnIndex = cursor.getColumnIndex(columnName);
            if (columnName.equals("isNew")) {
                dataRecord.isNew = cursor.getInt(columnIndex) != 0;
            } else if (columnName.equals("canModify")) {
                dataRecord.canModify = cursor.getInt(columnIndex) != 0;
            } else if (columnName.equals("canDelete")) {
                dataRecord.canDelete = cursor.getInt(columnIndex) != 0;
            } else if (columnName.equals("syncState")) {
                dataRecord.syncState = cursor.getInt(columnIndex);
            } else if (columnName.equals("isDeleted")) {
                dataRecord.isDeleted = cursor.getInt(columnIndex) != 0;
            } else if (columnName.equals("isClientCreated")) {
                dataRecord.IsSynced = cursor.getInt(columnIndex) != 0;
            } else if (columnName.equals("metaViewId")) {
                if (!cursor.isNull(columnIndex)) {
                    dataRecord.parentId = cursor.getString(columnIndex);
                }
            } else if (columnName.equals("dashfaceChanged")) {
                if (!cursor.isNull(columnIndex)) {
                    dataRecord.timestamp = cursor.getLong(columnIndex);
                }
            } else if (metaObject.fields.containsKey(columnName)) {
                // A NULL field becomes an empty string, and this includes the key field, so
                // primaryKey is then empty rather than null.
                if (cursor.isNull(columnIndex)) {
                    hashMap.put(columnName, "");
                } else {
                    MetaField metaField = metaObject.fields.get(columnName);
                    if (!metaField.keyField) {
                        if (loadValues || displayFieldsOnly) {
                            // Stored values are converted to their display form by field type.
                            String string = cursor.getString(columnIndex);
                            // Branches on the enum ordinal of the field type, so reordering that
                            // enum changes which conversion applies. Ordinals 1, 10, 11 and 16 are
                            // reparsed from yyyy-MM-dd HH:mm:ss into MM/dd/yyyy HH:mm:ss, 2 is
                            // read as an int and 7 as a double. Ordinals 12, 14 and 15 hold a file
                            // name whose stored object replaces the value, and every other type
                            // keeps its raw string.
                            int ordinal = metaField.fieldType.ordinal();
                            if (ordinal == 1 || ordinal == 10 || ordinal == 11 || ordinal == 16) {
                                string = AppUtils.formatCalendar(AppUtils.parseDate(cursor.getString(columnIndex), "yyyy-MM-dd HH:mm:ss"), "MM/dd/yyyy HH:mm:ss");
                            } else if (ordinal == 2) {
                                string = String.valueOf(cursor.getInt(columnIndex));
                            } else if (ordinal == 7) {
                                // Keeps up to eleven fraction digits, drops trailing zeros and
                                // uses the default locale's symbols. For example, 2.50 gives 2.5
                                // (2,5 in a German locale), 2.0 gives 2, and 1/3 gives
                                // 0.33333333333.
                                string = new DecimalFormat("#.###########").format(cursor.getDouble(columnIndex));
                            } else if (ordinal == 12 || ordinal == 14 || ordinal == 15) {
                                String fileName = cursor.getString(columnIndex);
                                // An empty file name yields an empty string without reading
                                // storage.
                                string = fileName.equals("") ? "" : (String) AppUtils.readObjectFromFile(this.context, fileName, null);
                            }
                            hashMap.put(columnName, string);
                        }
                    } else {
                        hashMap.put(columnName, cursor.getString(columnIndex));
                    }
                }
            }
        }
        // When both flags are false, the record carries only the system flags and primaryKey, and
        // dataFields is left unset.
        if (loadValues || displayFieldsOnly) {
            dataRecord.dataFields = hashMap;
        }
        dataRecord.primaryKey = (String) hashMap.get(metaObject.getKeyField().name);
        // primaryKey has already been read, so removing the key from dataFields here does not lose
        // it. The removal happens when both flags are set and the key is not a display field.
        if (loadValues && displayFieldsOnly && !metaObject.getDisplayFields().contains(metaObject.getKeyField())) {
            dataRecord.dataFields.remove(metaObject.getKeyField().name);
        }
        return dataRecord;
    }

    /**
     * Returns null when the query fails or when no row has that rowid. Otherwise objectId is set
     * to the rowid.
     */
    public MetaObject2 loadUpdateByRowId(MetaObject metaObject, long rowId, boolean loadValues, boolean displayFieldsOnly) {
        // displayFieldsOnly picks the display-field column list; otherwise every field is selected.
        net.sqlcipher.Cursor queryCursor = queryCursor(String.format("SELECT %s FROM [%s] WHERE rowid = ?", displayFieldsOnly ? buildFullColumnList(metaObject) : buildColumnList(metaObject), metaObject.name), new String[]{String.valueOf(rowId)});
        MetaObject2 dataRecord = null;
        if (queryCursor == null) {
            return null;
        }
        if (queryCursor.moveToNext()) {
            dataRecord = readUpdate(metaObject, queryCursor, loadValues, displayFieldsOnly);
            dataRecord.objectId = rowId;
        }
        queryCursor.close();
        return dataRecord;
    }

    /**
     * Reads the first column of the first row. An exception, a failed query and an empty result
     * all give -1, so a stored value of -1 cannot be told apart from a failure.
     */
    public int queryForInt(String str, String[] strArr) {
        try {
            Cursor queryCursor = queryCursor(str, strArr);
            if (queryCursor == null) {
                return -1;
            }
            int i = queryCursor.moveToNext() ? queryCursor.getInt(0) : -1;
            queryCursor.close();
            return i;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Collects the first column of every row as a string. Failures give an empty list instead of
     * null.
     */
    public final List<String> queryStringList(String str, String[] strArr) {
        try {
            Cursor queryCursor = queryCursor(str, strArr);
            if (queryCursor == null) {
                return new ArrayList();
            }
            ArrayList arrayList = new ArrayList();
            while (queryCursor.moveToNext()) {
                arrayList.add(queryCursor.getString(0));
            }
            queryCursor.close();
            return arrayList;
        } catch (Exception e) {
            return new ArrayList();
        }
    }

}
