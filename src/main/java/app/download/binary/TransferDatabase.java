/*
 * Keeps download records in a BinaryFile table of a SQLCipher database opened with a password, and
 * maps its rows to and from DownloadItem. The constructor builds an ordered column map. When a
 * DataRepository is given and the shared static database is missing or closed, it also opens
 * binaryFiles.sqlite and creates the table. createTable, columnList and bindValues all follow the
 * column map's insertion order. rawQuery and execSql log their SQL only when the app reports it is
 * connected or a debugger is attached.
 */
package app.download.binary;

import android.content.Context;
import android.os.Debug;
import android.util.Log;

import de.bralevel.dashface.DashfaceApplication;

import app.backup.database.OfflineDatabase;
import app.logging.LoggedStatement;
import app.model.DataRepository;
import app.offline.sync.OfflineSyncManager;
import app.util.AppUtils;

import org.apache.commons.lang3.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

public class TransferDatabase {
    /**
     * Maps column name to SQL type. LinkedHashMap keeps insertion order for CREATE and SELECT.
     * bindValues binds the first twelve columns by position, so reordering them shifts every bound
     * value.
     */
    public final LinkedHashMap<String, String> columns = new LinkedHashMap<>();
    public final DataRepository config;
    /**
     * Static, so every instance reuses one connection; it stays null if no open has succeeded.
     */
    public static SQLiteDatabase database;
    public Context context;

    public TransferDatabase(DataRepository config) {
        super();
        this.config = config;
        // With a null config, context stays null and opening is skipped. Unless another instance
        // opened the database, queries then return empty results, loadRow leaves the entity
        // untouched, findRowId gives -1 and execSql does nothing.
        if (this.config != null) {
            this.context = this.config.context;
        }

        // MetaObjectLoad DETAILS (BINARY INFORMATION)
        this.columns.put("Status", "INTEGER");
        columns.put("TransferStatus", "INTEGER");

        columns.put("TransferedBytes", "BIGINT");
        columns.put("FileSize", "BIGINT");
        columns.put("FileHash", "TEXT");
        columns.put("ServiceId", "TEXT");
        columns.put("FileName", "TEXT");
        columns.put("LocalPath", "TEXT");

        // IDS
        columns.put("MetaObjectId", "TEXT");
        columns.put("MetaObjectLoadId", "TEXT");

        // DATA FIELDS TO READ FROM
        columns.put("FieldNameData", "TEXT");
        columns.put("FieldNamePath", "TEXT");

        // META DATA
        columns.put("Created", "DATETIME");
        columns.put("Changed", "DATETIME");

        if (this.config != null && (database == null || !database.isOpen())) {
            SQLiteDatabase.loadLibs(this.context);
            File databasePath = this.context.getDatabasePath("binaryFiles.sqlite");
            try {
                // Makes sure the parent directory exists before the database file is created in
                // it.
                if (!databasePath.exists()) {
                    databasePath.getParentFile().mkdirs();
                }

                // CREATE_IF_NECESSARY creates the file on first use. The password comes from
                // OfflineSyncManager, and the hook is the one OfflineDatabase uses.
                database = SQLiteDatabase.openDatabase(databasePath.getPath(), OfflineSyncManager.getDatabasePassword(context), null, SQLiteDatabase.CREATE_IF_NECESSARY, OfflineDatabase.databaseHook);
                // The table is created with IF NOT EXISTS, so running this on every open keeps
                // existing rows.
                createTable();
            } catch (Exception e) {
                // Failures are only logged and leave database as it was.
                Log.e("DB", "Couldn't open binaryFiles.sqlite", e);
            }
        }
    }

    public final int bindValues(LoggedStatement statement, DownloadItem value) {
        // Binds parameters 1 to 12 in column-map order, Status through FieldNamePath, and returns
        // 12. State and status are stored as enum ordinals; Created and Changed are not bound.
        int args = 0;
        statement.bindObject(++args, Long.valueOf(value.state.ordinal()));
        statement.bindObject(++args, Long.valueOf(value.status.ordinal()));
        statement.bindObject(++args, value.downloadedBytes);
        statement.bindObject(++args, value.contentLength);
        statement.bindObject(++args, (Object) value.contentHash);
        statement.bindObject(++args, (Object) value.downloadId);
        statement.bindObject(++args, (Object) value.fileName);
        statement.bindObject(++args, (Object) value.localPath);
        statement.bindObject(++args, (Object) value.metaObjectId);
        statement.bindObject(++args, (Object) value.metaObjectLoadId);
        statement.bindObject(++args, (Object) value.fieldNameData);
        statement.bindObject(++args, (Object) value.fieldNamePath);
        return args;
    }

    public final Cursor rawQuery(String sql, String[] artuments) {
        if (DashfaceApplication.instance.connected || Debug.isDebuggerConnected()) {
            Log.v("DB", sql);
            Log.v("DB", "Args: " + StringUtils.join(artuments, ", "));
        }
        // There is no null check here; with no database this throws, which findRowId catches.
        return database.rawQuery(sql, artuments);
    }

    public final void createTable() {
        ArrayList<String> defs = new ArrayList<>();
        // Each entry becomes a quoted definition. For example, Status gives "Status" INTEGER,
        // which yields CREATE TABLE IF NOT EXISTS "BinaryFile" ("Status" INTEGER, "TransferStatus"
        // INTEGER, ...).
        for (String col : columns.keySet()) {
            defs.add(String.format("\"%s\" %s", col, columns.get(col)));
        }
        String sql = String.format("CREATE TABLE IF NOT EXISTS \"%s\" (%s);", "BinaryFile", StringUtils.join(defs, ", "));
        execSql(sql);
    }

    public final void execSql(String sql) {
        if (DashfaceApplication.instance.connected || Debug.isDebuggerConnected()) {
            Log.v("DB", sql);
        }
        if (database != null) {
            database.execSQL(sql);
        }
    }

    public final DownloadItem readRow(Cursor cursor, DownloadItem item) {
        // Matches columns by name rather than position, so it fits any SELECT aliased as in
        // columnList; unknown columns are ignored.
        for (String fieldname : cursor.getColumnNames()) {
            int index = cursor.getColumnIndex(fieldname);
            if (fieldname.equals("rowid")) {
                item.rowId = cursor.getLong(index);
            } else if (fieldname.equals("Status")) {
                // Stored ordinals index the enum values, so a value outside the range throws, and
                // reordering enum constants remaps rows that were already saved.
                item.setState(DownloadItem.State.values()[cursor.getInt(index)]);
            } else if (fieldname.equals("TransferStatus")) {
                item.status = DownloadItem.Status.values()[cursor.getInt(index)];
            } else if (fieldname.equals("TransferedBytes")) {
                item.downloadedBytes = cursor.getLong(index);
            } else if (fieldname.equals("FileSize")) {
                item.contentLength = cursor.getLong(index);
            } else if (fieldname.equals("FileHash")) {
                item.contentHash = cursor.getString(index);
            } else if (fieldname.equals("ServiceId")) {
                item.downloadId = cursor.getString(index);
            } else if (fieldname.equals("FileName")) {
                item.fileName = cursor.getString(index);
            } else if (fieldname.equals("LocalPath")) {
                item.localPath = cursor.getString(index);
            } else if (fieldname.equals("MetaObjectId")) {
                item.metaObjectId = cursor.getString(index);
            } else if (fieldname.equals("MetaObjectLoadId")) {
                item.metaObjectLoadId = cursor.getString(index);
            } else if (fieldname.equals("FieldNameData")) {
                item.fieldNameData = cursor.getString(index);
            } else if (fieldname.equals("FieldNamePath")) {
                item.fieldNamePath = cursor.getString(index);
            } else if (fieldname.equals("Created")) {
                AppUtils.parseDate(cursor.getString(index), "yyyy-MM-dd HH:mm:ss");
            } else if (fieldname.equals("Changed")) {
                AppUtils.parseDate(cursor.getString(index), "yyyy-MM-dd HH:mm:ss");
            }
        }

        return item;
    }

    public long findRowId(DownloadItem item) {
        long rowId = -1;
        // A file is identified by its meta object, its load and its file name; only the first
        // match is used.
        String sql = String.format("SELECT ROWID FROM \"%s\" WHERE [MetaObjectId] = ? AND [MetaObjectLoadId] = ? AND [FileName] = ?", "BinaryFile");
        String[] args = new String[]{
                item.metaObjectId,
                item.metaObjectLoadId,
                item.fileName,};
        try {
            android.database.Cursor cursor = rawQuery(sql, args);
            // -1 means no matching row. Query errors, including a missing database, also give -1
            // through the empty catch.
            long found = cursor.moveToNext() ? cursor.getLong(0) : -1;
            cursor.close();
            rowId = found;
        } catch (Exception e) {
        }

        return rowId;
    }

    /**
     * If no row matches or no database is open, a fresh DownloadItem with default fields is
     * returned.
     */
    public DownloadItem getById(long rowId) {
        DownloadItem entity = new DownloadItem();
        loadRow(rowId, entity);
        return entity;
    }

    public LinkedList<DownloadItem> queryByStatus(DownloadItem.State status) {
        // The stored Status is the state's ordinal, so the third constant matches rows with Status
        // 2.
        return queryList(String.format("SELECT %s FROM [%s] WHERE Status = ?", columnList(), "BinaryFile"), new String[]{String.valueOf(status.ordinal())});
    }

    public LinkedList<DownloadItem> queryByMetaObject(String metaObjectId, String metaObjectLoadId) {
        return queryList(String.format("SELECT %s FROM [%s] WHERE [MetaObjectId] = ? AND [MetaObjectLoadId] = ?", columnList(), "BinaryFile"), new String[]{metaObjectId, metaObjectLoadId});
    }

    public final LinkedList<DownloadItem> queryList(String query, String[] args) {
        LinkedList<DownloadItem> result = new LinkedList<>();
        // Without an open connection, an empty list is returned instead of failing.
        if (database == null) return result;

        Cursor cursor = rawQuery(query, args);
        while (cursor.moveToNext()) {
            DownloadItem item = new DownloadItem();
            readRow(cursor, item);
            result.add(item);
        }
        cursor.close();

        return result;
    }

    public void loadRow(long rowId, DownloadItem entity) {
        if (database == null) return;
        String sql = String.format("SELECT %s FROM [%s] WHERE rowid = ?", columnList(), "BinaryFile");
        String[] parameters = new String[]{String.valueOf(rowId)};

        Cursor cursor = rawQuery(sql, parameters);
        if (cursor.moveToNext()) readRow(cursor, entity);
        cursor.close();
    }

    public final String columnList() {
        ArrayList<String> columnList = new ArrayList<>();
        // rowid is listed and aliased so that readRow can set rowId. The result reads
        // [BinaryFile].[rowid] as [rowid], [BinaryFile].[Status] as [Status], and so on.
        columnList.add(String.format("[%s].[%s] as [%s]", "BinaryFile", "rowid", "rowid"));
        for (String field : columns.keySet()) {
            columnList.add(String.format("[%s].[%s] as [%s]", "BinaryFile", field, field));
        }
        return StringUtils.join(columnList, ", ");
    }
}
