/*
 * Writes offline copies of metadata-described objects into a local SQLCipher database and keeps
 * the dashfaceUpdateSequence table in step with them. saveObjects and saveObject both feed
 * upsertRows. For each call it builds one INSERT, one UPDATE and one ROWID lookup statement from
 * the meta columns plus the object's fields. For each row it then either updates the stored row or
 * inserts a new one, with bindColumnValue converting each field value by its type. deleteObject
 * and deleteSequenceEntries remove a row together with its _Backup copy and its sequence entries,
 * and resolveKeyChange uses them to move a row to a new key. Only saveObjects and the recreate
 * branch of resolveKeyChange open a transaction; the other writers open none of their own.
 */
package app.backup.database;

import android.preference.PreferenceManager;
import android.util.Log;

import app.logging.DatabaseLogger;
import app.logging.LogLevel;
import app.logging.LoggedStatement;
import app.model.DataRepository;
import app.model.MetaField;
import app.model.MetaObject;
import app.model.MetaObject2;
import app.util.AppUtils;

import org.apache.commons.lang3.StringUtils;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteException;

/**
 * Relies on the base class for the database handle, the query helpers and the metaColumns,
 * numberFormat, metaRegistry, context and pendingOptimize members.
 */
public class OfflineObjectWriter extends OfflineDatabase {

    /**
     * Reconciles a row stored under oldKey with an object that now carries object.primaryKey. The
     * DeleteAfterSync value of the old key's sequence entry picks the path: 1 drops the row and
     * recreates it under the new key, and any other value rewrites the key in place.
     */
    public void resolveKeyChange( MetaObject metaObject, MetaObject2 object, String oldKey )
    {
        int mode = queryForInt("SELECT DeleteAfterSync FROM dashfaceUpdateSequence WHERE MetaObjectName = ? AND PrimaryKey = ?",
                new String[] { metaObject.name, oldKey });

        if ( mode == 1 ) {
            // ueberschreiben des Keyfeldes, also Objekt mit neuem Key neu anlegen
            openDatabase();
            // Delete and re-save share one transaction, so an exception from saveObjects skips
            // setTransactionSuccessful and the deletion is rolled back with it.
            getDatabase().beginTransaction();
            try {
                // checkMode true limits this to entries flagged DeleteAfterSync = 1; deleteObject
                // on the next line then removes every remaining entry for oldKey.
                deleteSequenceEntries(metaObject, oldKey, true);
                deleteObject(metaObject, oldKey);
                List<MetaObject2> objectList = new ArrayList<>();
                objectList.add(object);
                // saveObjects passes isClientCreated true, so upsertRows logs and skips an object
                // whose key field is missing or empty in dataFields.
                saveObjects(objectList, metaObject, false);
                getDatabase().setTransactionSuccessful();
            }
            finally {
                getDatabase().endTransaction();
            }
        }
        else {
            // Only a real key change moves the sequence entries and the row's key column from
            // oldKey to the new key, clearing both client flags.
            if (!object.primaryKey.equals(oldKey)) {
                execute("UPDATE dashfaceUpdateSequence SET PrimaryKey = ?, isClientCreated = ? WHERE MetaObjectName = ? AND PrimaryKey = ?",
                        new Object[] { object.primaryKey, 0, metaObject.name, oldKey });
                execute(String.format("Update \"%s\" SET [%s] = ?, isNew = ?, isClientCreated = ? WHERE [%s] = ?",
                                metaObject.name, metaObject.getKeyField().name, metaObject.getKeyField().name),
                        new Object[] { object.primaryKey, 0, 0, oldKey });
            }
            // These two updates run on the new key in both cases, so an unchanged key still gets
            // isNew and isClientCreated set to 0.
            execute(String.format("UPDATE [%s] SET isNew = ? WHERE [%s] = ?",
                            metaObject.name, metaObject.getKeyField().name),
                    new Object[] { 0, object.primaryKey });
            execute(String.format("UPDATE [%s] SET isClientCreated = ? WHERE [%s] = ?",
                            metaObject.name, metaObject.getKeyField().name),
                    new Object[] { 0, object.primaryKey });
        }
    }

    /**
     * Sets the flag that resolveKeyChange later reads to choose between recreating and renaming;
     * every sequence entry for this object name and key is changed.
     */
    public void setDeleteAfterSync( MetaObject metaObject, String primaryKey, int mode ) {
        execute("UPDATE dashfaceUpdateSequence SET DeleteAfterSync = ? WHERE MetaObjectName = ? AND PrimaryKey = ?",
                new Object[] { mode, metaObject.name, primaryKey });
    }

    /**
     * Removes all sequence entries for the key whatever their DeleteAfterSync value, then the row
     * from the main table and from its name_Backup table, both matched on the key field.
     */
    public void deleteObject(MetaObject metaObject, String primaryKey) {
        deleteSequenceEntries(metaObject, primaryKey, false);
        String sqlStatement = String.format("DELETE FROM [%s] WHERE [%s] = ?", metaObject.name, metaObject.getKeyField().name);
        execute(sqlStatement, new String[] { primaryKey });

        sqlStatement = String.format("DELETE FROM [%s_Backup] WHERE [%s] = ?", metaObject.name, metaObject.getKeyField().name);
        execute(sqlStatement, new String[] { primaryKey });

        // Flags the base class that rows were removed; nothing in this class reads it.
        pendingOptimize = true;
    }

    /**
     * With checkMode false every entry for the object and key is deleted; with true an entry
     * holding DeleteAfterSync = 0 is kept.
     */
    public final void deleteSequenceEntries( MetaObject metaObject, String primaryKey, boolean checkMode ) {
        String checkString = "";
        if ( checkMode ) {
            checkString = " AND DeleteAfterSync = 1";
        }
        String sqlStatement = String.format("DELETE FROM dashfaceUpdateSequence WHERE MetaObjectName = ? AND PrimaryKey = ?%s", checkString);
        execute(sqlStatement, new String[] { metaObject.name, primaryKey });
    }

    /**
     * A null or empty list returns before the database is opened. All rows share one transaction,
     * so a SQLiteException is logged and rethrown, and endTransaction without success rolls back
     * every row. Other exceptions propagate after endTransaction.
     */
    public void saveObjects( List<MetaObject2> objectList, MetaObject metaObject, boolean skipLookup) {
        if ( objectList == null || objectList.size() == 0 )
            return;

        openDatabase();
        getDatabase().beginTransaction();
        try {
            // No download sequence, lookup unless skipLookup, rows treated as client-created, no
            // merge with stored values.
            upsertRows(objectList, metaObject, null, skipLookup, true, false);

            getDatabase().setTransactionSuccessful();
        }
        catch (SQLiteException ex) {
            Log.v("com.example.app", ex.getMessage());
            throw ex;
        }
        finally {
            getDatabase().endTransaction();
        }
    }

    /**
     * Single-object variant with no transaction of its own that treats the row as server data:
     * isClientCreated is false, so a row without a key is not skipped and an insert binds 1 at
     * position 6.
     */
    public void saveObject( MetaObject2 object, boolean updateBinary, MetaObject metaObject, String downloadSequenceNumber, boolean skipLookup ) {

        List objectList = new ArrayList();
        objectList.add(object);
        upsertRows(objectList, metaObject, downloadSequenceNumber, skipLookup, false, false);
    }

    /**
     * Looks up each object's ROWID by key and updates a found row or inserts a new one. noLookup
     * skips the lookup and always inserts. isClientCreated enables the missing-key skip and the
     * delete-and-reinsert of rows without queued changes. mergeExisting folds stored values into
     * the object before the update.
     */
    public void upsertRows(List rows, MetaObject metaObject, String downloadSequence, boolean noLookup, boolean isClientCreated, boolean mergeExisting ) {
        StringBuilder stringBuilder;
        // Column order is meta columns first, then the fields in fields' key order; the
        // placeholders count both, e.g. 8 meta columns and 3 fields give 11 question marks. Field
        // names are bracketed, meta column names are not.
        String insertStatement = String.format("INSERT INTO \"%s\" (%s) VALUES (%s)",
                new Object[] { metaObject.name,
                        StringUtils.join(new ArrayList() {{
                            for(String col : metaColumns.keySet()) {
                                add(col);
                            }
                            for(String col : metaObject.fields.keySet()) {
                                add(String.format("[%s]", col));
                            }
                        }}, ", "),
                        StringUtils.join(new ArrayList() {{
                            for(int i = 0; i < metaObject.fields.size() + metaColumns.size(); i++ ) {
                                add("?");
                            }
                        }}, ", "),

                });

        // Same column order as the insert, with the key placeholder after them in the WHERE; with
        // 8 meta columns and 3 fields the key is parameter 12.
        String updateStatement = String.format("Update \"%s\" SET %s WHERE [%s] = ?",
                new Object[] { metaObject.name,
                        StringUtils.join(new ArrayList() {{
                            for(String col : metaColumns.keySet()) {
                                add(String.format("%s = ?", col));
                            }
                            for(String col : metaObject.fields.keySet()) {
                                add(String.format("[%s] = ?", col));
                            }
                        }}, ", "),
                        metaObject.getKeyField().name
                });

        String rowIdStatement = String.format("SELECT ROWID FROM \"%s\" WHERE [%s] = ?",
                new Object[] { metaObject.name,
                                metaObject.getKeyField().name
                });

        // The three statements are built once, reused for every row and closed in the finally
        // block below.
        LoggedStatement insertStmt = new LoggedStatement( metaRegistry, getDatabase(), insertStatement );
        LoggedStatement updateStmt = new LoggedStatement( metaRegistry, getDatabase(), updateStatement );
        LoggedStatement lookupStmt = new LoggedStatement( metaRegistry, getDatabase(), rowIdStatement );

        // Read only for the test-mode log line; 0 when the preference is unset.
        long currentSyncStartDate = PreferenceManager.getDefaultSharedPreferences(context).getLong("LastDownloadSync_StartDate", 0);

        try {
        for (Object objectTemp : rows) {
            MetaObject2 object = (MetaObject2)objectTemp;

            if ( isClientCreated ) {
                // A client-created object needs a non-empty key value in dataFields; otherwise it
                // is logged and left out.
                if ( !object.dataFields.containsKey(metaObject.getKeyField().name) || object.dataFields.get(metaObject.getKeyField().name).equals("")) {
                    stringBuilder = new StringBuilder("Objekt ohne PrimaryKey. Objekt wird übersprungen. Objektinfo: ");
                    stringBuilder.append(object.toJson());
                    DatabaseLogger.getInstance().writeLog( LogLevel.Info, "SYNC",
                            stringBuilder.toString(), null );
                    continue;
                }
            }

            // A missing primaryKey is taken from the key field, or from a random UUID if
            // dataFields lacks it; the insert still binds the key column from dataFields.
            if ( object.primaryKey == null ) {
                object.primaryKey = object.dataFields.containsKey(metaObject.getKeyField().name) ? object.dataFields.get(metaObject.getKeyField().name) : UUID.randomUUID().toString();
            }

            long rowId = -1;
            // With noLookup, rowId stays -1 and every row takes the insert path.
            if ( !noLookup )
            {
                lookupStmt.bindObject( 1, object.primaryKey );
                try
                {
                    rowId = lookupStmt.queryLong();
                }
                catch(Exception ex)
                {
                    // A failed lookup is logged and treated as not found, so the object is
                    // inserted.
                    DatabaseLogger.getInstance().writeLog( LogLevel.Exception, "STATEMENT", "lookup-Query failed", ex );
                    rowId = -1;
                }
                lookupStmt.reset();
            }

            // A client-created object matching a stored row replaces that row, unless the row
            // still has queued entries.
            if (isClientCreated && rowId >= 0) {
                MetaObject2 existingObject = loadUpdateByRowId(metaObject, rowId, false, false);

                if (existingObject != null) {
                    // Objekte mit offenen Aenderungen in der UpdateSequence bleiben unveraendert
                    if (queryForInt("SELECT count(*) FROM dashfaceUpdateSequence WHERE MetaObjectName = ? AND PrimaryKey = ?",
                            new String[] { metaObject.name, existingObject.primaryKey }) > 0) {
                        // The stored row is left as it is, so its queued local changes are not
                        // overwritten.
                        continue;
                    }
                }

                if (DataRepository.instance.isTestMode()) {
                    DatabaseLogger.getInstance().writeLog( LogLevel.Info, "DeleteUpdateSequence", String.format("offlineObjectId: %s, currentSyncStart: %s, oOM-LastChange: %s", rowId, currentSyncStartDate, existingObject != null ? existingObject.timestamp : null), null );
                }

                // Eintrag löschen und lookup Flag entfernen
                deleteSequenceEntries( metaObject, object.primaryKey, false );
                // Removes the row, its _Backup copy and its sequence entries; setting rowId to -1
                // then forces a fresh insert.
                deleteObject( metaObject, object.primaryKey );
                rowId = -1;
            }

            // Only a positive ROWID is updated; 0 and -1 fall through to the insert.
            if ( !noLookup && rowId > 0)
            {
                if ( mergeExisting ) {
                    // gespeicherte Werte mit den neuen Feldern zusammenfuehren
                    Cursor cursor = queryCursor(String.format("SELECT %s FROM [%s] WHERE [%s] = ?", buildColumnList(metaObject), metaObject.name, metaObject.getKeyField().name),
                            new String[] { object.primaryKey });
                    // The stored values are the base and the incoming fields are merged on top;
                    // isNew, IsSynced and syncState come from the stored row, not from the object.
                    if ( cursor != null && cursor.moveToNext() ) {
                        MetaObject2 storedObject = readUpdate(metaObject, cursor, true, false);
                        storedObject.mergeDataFields(object.dataFields);
                        object.dataFields = storedObject.dataFields;
                        object.isNew = storedObject.isNew;
                        object.IsSynced = storedObject.IsSynced;
                        object.syncState = storedObject.syncState;
                        MetaObject2.releaseAll(storedObject);
                    }
                    else {
                        // Without a readable row, only isNew is read from the table.
                        object.isNew = queryForInt(String.format("SELECT isNew FROM [%s] WHERE [%s] = ?", metaObject.name, metaObject.getKeyField().name),
                                new String[] { object.primaryKey }) == 1;
                    }
                    if ( cursor != null )
                        cursor.close();
                }

                // Positions 1 to 8 bind the meta columns in this fixed order, so the SQL only
                // lines up when metaColumns holds eight columns iterated in the same order.
                updateStmt.bindObject(1, object.isNew ? 1 : 0 );
                updateStmt.bindObject(2, object.canModify ? 1 : 0 );
                updateStmt.bindObject(3, object.canDelete ? 1 : 0 );
                updateStmt.bindObject(4, object.syncState );
                updateStmt.bindObject(5, object.isDeleted ? 1 : 0 );
                updateStmt.bindObject(6, object.IsSynced ? 1 : 0 );
                if ( downloadSequence == null )
                    updateStmt.bindObject( 7, null );
                else
                    updateStmt.bindObject( 7, downloadSequence );
                // The update writes the current time in milliseconds at position 8, where the
                // insert writes 0.
                updateStmt.bindObject(8, Calendar.getInstance().getTimeInMillis());

                // Field binds start right after the meta columns and follow fields' iteration
                // order, matching the column list built above.
                int columnIndex = metaColumns.size();
                for( MetaField metaField : metaObject.fields.values() )
                    bindColumnValue( updateStmt, ++columnIndex, metaField, object );

                // The last bind fills the key placeholder in the WHERE clause.
                bindColumnValue( updateStmt, ++columnIndex, metaObject.getKeyField(), object );
                updateStmt.execute();
                updateStmt.reset();
            }
            else
            {
                // Reset before binding, so the reused statement starts each row without the
                // previous row's state.
                insertStmt.reset();
                insertStmt.bindObject( 1, object.isNew ? 1 : 0 );
                insertStmt.bindObject( 2, object.canModify ? 1 : 0 );
                insertStmt.bindObject( 3, object.canDelete ? 1 : 0 );
                insertStmt.bindObject( 4, object.syncState );
                insertStmt.bindObject( 5, object.isDeleted ? 1 : 0 );
                // On insert, position 6 is 0 for client-created rows and 1 otherwise. The update
                // path binds object.IsSynced there instead.
                insertStmt.bindObject( 6, isClientCreated ? 0 : 1 );
                if ( downloadSequence == null )
                    insertStmt.bindObject( 7, null );
                else
                    insertStmt.bindObject( 7, downloadSequence );
                insertStmt.bindObject( 8, 0 );

                int columnIndex = metaColumns.size();
                for( MetaField metaField : metaObject.fields.values() )
                    bindColumnValue( insertStmt, ++columnIndex, metaField, object );

                insertStmt.executeInsert();
            }
        }

        // Runs only after the whole loop finishes; an exception skips it, but the statements are
        // still closed.
        metaObject.onDone();
        }
        finally {
            lookupStmt.statement.close();
            updateStmt.statement.close();
            insertStmt.statement.close();
        }

    }

    /**
     * Converts one field's string from dataFields into the value bound at index. A missing value
     * binds SQL null, and the key field is bound as the raw string.
     */
    public final void bindColumnValue( LoggedStatement statement, int index, MetaField metaField, MetaObject2 object ) {
        String value = object.dataFields.get(metaField.name);
        if ( value == null )
        {
            statement.bindObject( index, null );
            return;
        }

        if ( metaField.keyField )
        {
            statement.bindObject( index, value );
            return;
        }

        switch (metaField.fieldType)
        {
            case DATE:
            case APPOINTMENT_START:
            case APPOINTMENT_END:
            case DATETIME:
                // Dates are rewritten as yyyy-MM-dd HH:mm:ss; an empty string or any formatting
                // exception stores the original text unchanged.
                if ( !value.equals("") )
                {
                    try {
                        statement.bindObject(index, AppUtils.formatDate(value, metaField, "yyyy-MM-dd HH:mm:ss"));
                        return;
                    }
                    catch(Exception ex)
                    {
                    }
                }
                statement.bindObject( index, value );
                break;

            case BOOL:
                // Only the exact strings "1" and "true" give 1; "TRUE", "yes" or "0" give 0.
                statement.bindObject( index, (long) (value.equals("1") || value.equals("true") ? 1 : 0) );
                break;

            case NUMBER:
                // Parsed with the shared numberFormat and stored as a double; empty text or a
                // ParseException binds null.
                if ( !value.equals("") )
                {
                    Double nValue = null;
                    try
                    {
                        nValue = numberFormat.parse( value ).doubleValue();
                    }
                    catch (ParseException exctProd)
                    {
                        statement.bindObject(index, null);
                        break;
                    }
                    statement.bindObject( index, nValue );
                }
                else {
                    statement.bindObject(index, null);
                }

                break;

            case IMAGE:
            case BINARY:
            case DOCUMENT:
                // The content is handed to AppUtils.writeObjectToFile under a fresh random tag on
                // every call and the column holds only the tag, so saving the same object twice
                // gives two different tags.
                String binaryTag = "offlineBinary_" + UUID.randomUUID().toString();
                AppUtils.writeObjectToFile( binaryTag, value );
                statement.bindObject( index, binaryTag );
                break;

            default:
                // Other types are stored as the raw string.
                statement.bindObject( index, value );
        }
    }

    public OfflineObjectWriter(DataRepository repository) {
        super(repository);
    }

}
