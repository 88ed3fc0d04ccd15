package app.backup.database;

import android.database.Cursor;

import app.model.DataRepository;
import app.model.MetaField;
import app.model.MetaObject;
import app.push.NotificationStore;

import java.util.ArrayList;

/**
 * Class which handles the creation and deletion of the SQLite database schema
 */
public class SchemaManager extends OfflineDatabase {

    public SchemaManager(DataRepository dataRepository) {
        super(dataRepository);
    }

    /**
     * Creates the table and optional the backup and trigger for the given <paramref name="metaObject"/>
     *
     * @param metaObject The current meta object where the table is created for
     * @param createBackup Defines whether the create backup table is being called.
     * @param createTrigger Defines whether the triggers are created.
     */
    public void createTable(MetaObject metaObject, boolean createBackup, boolean createTrigger) {
        String commandText = String.format("CREATE TABLE IF NOT EXISTS \"%s\" (\"firstChangeDate\" DATETIME, %s);", metaObject.name, this.buildColumnDefinitions(metaObject));
        execute(commandText, (Object[]) null);

        // Create the backup table
        if (createBackup) {
            commandText = String.format("CREATE TABLE IF NOT EXISTS \"%s_Backup\" (\"firstChangeDate\" DATETIME, %s);", metaObject.name, this.buildColumnDefinitions(metaObject));
            execute(commandText, (Object[]) null);
        }

        this.createIndexes(metaObject);

        if (createTrigger) {
            this.createTriggers(metaObject);
        }
    }

    /**
     * Creates the triggers for the given <paramref name="metaObject"/>
     *
     * @param metaObject The meta object where the triggers are created for.
     */
    public final void createTriggers(MetaObject metaObject) {

        // Insert trigger - tracks rows created on the client
        String insertTriggerCommand = String.format("CREATE TRIGGER IF NOT EXISTS \"%sInsertTrigger\" AFTER INSERT ON \"%s\" WHEN new.isClientCreated = 1 " +
                "BEGIN INSERT INTO dashfaceUpdateSequence (MetaObjectName, ReferenceRowId, PrimaryKey, Created, isClientCreated) " +
                "VALUES (\"%s\", NEW.rowid, NEW.[%s], CURRENT_TIMESTAMP, 1); " +
                "END", metaObject.name, metaObject.name, metaObject.name, metaObject.getKeyField().name);

        this.execute(insertTriggerCommand, (Object[]) null);

        // Update trigger - only fires for rows where firstChangeDate is null
        String updateTriggerCommand = String.format("CREATE TRIGGER IF NOT EXISTS \"%sUpdateTrigger\" BEFORE UPDATE ON \"%s\" WHEN OLD.firstChangeDate IS NULL BEGIN " +
                // First, back up the original row
                "INSERT INTO [%s_Backup] SELECT * FROM [%s] WHERE [%s].rowid = OLD.rowid AND OLD.isClientCreated = 0; " +
                // Now, create the tracking record for the update
                "INSERT INTO dashfaceUpdateSequence SELECT '%s', [%s].rowid, [%s].[%s], CURRENT_TIMESTAMP, CURRENT_TIMESTAMP, 0, 0 FROM [%s] WHERE [%s].rowid = OLD.rowid AND OLD.isClientCreated = 0; " +
                // Set the firstChangeDate so that the row is not backed up again
                "UPDATE [%s] set firstChangeDate = datetime('now') WHERE (rowid = NEW.rowid) AND old.syncState = new.syncState; " +
                "END", metaObject.name, metaObject.name, metaObject.name, metaObject.name, metaObject.name, metaObject.name, metaObject.name, metaObject.name, metaObject.getKeyField().name, metaObject.name, metaObject.name, metaObject.name);

        this.execute(updateTriggerCommand, (Object[]) null);

        String updateTrigger2Command = String.format("CREATE TRIGGER IF NOT EXISTS \"%sUpdateTrigger2\" BEFORE UPDATE ON \"%s\" " +
                "WHEN old.syncState = new.syncState " +
                "BEGIN UPDATE dashfaceUpdateSequence SET Changed=CURRENT_TIMESTAMP, DeleteAfterSync=0 " +
                "WHERE MetaObjectName=\"%s\" AND ReferenceRowId=NEW.rowid; END", metaObject.name, metaObject.name, metaObject.name);

        this.execute(updateTrigger2Command, (Object[]) null);
    }

    /**
     * Creates the indexes for the given <paramref name="metaObject"/>
     *
     * @param metaObject The meta object where the indexes are defined.
     */
    public final void createIndexes(MetaObject metaObject) {

        // create index for each field that has an OfflineIndex tag and the isDeleted field
        ArrayList<String> indexFields = new ArrayList<>();

        for (MetaField field : metaObject.fields.values()) {
            if (field.offlineIndex) {
                indexFields.add(String.format("\"%s\"", field.name));
            }
        }

        // If no index field has been created, add the key in as a default
        if (indexFields.size() == 0) {
            indexFields.add(String.format("\"%s\"", metaObject.getKeyField().name));
        }

        // Always add the isDeleted field
        indexFields.add("isDeleted");

        // Create the index
        String indexCommand = String.format("CREATE INDEX IF NOT EXISTS \"%sIndex\" ON \"%s\" (%s);", metaObject.name, metaObject.name, org.apache.commons.lang3.StringUtils.join(indexFields, ", "));
        execute(indexCommand, (Object[]) null);
    }

    /**
     * Builds the column definition for the given meta object
     * <p/>
     * <paramref name="metaObject"/> The MetaObject to build the definitions for
     * <p/>
     * Returns A string that contains the column definitions
     */
    public final String buildColumnDefinitions(MetaObject metaObject) {
        ArrayList<String> definitions = new ArrayList<>();

        for (String name : metaColumns.keySet()) {
            definitions.add(String.format("\"%s\" %s", name, metaColumns.get(name)));
        }

        // Add Database columns for all defined fields
        for (MetaField field : metaObject.fields.values()) {
            String sqlType = "TEXT";

            // Key fields are always stored as text
            if (!field.keyField) {
                switch (field.fieldType) {
                    case DATE:
                        sqlType = "DATE";
                        break;

                    case BOOL:
                        sqlType = "BOOLEAN";
                        break;

                    case NUMBER:
                        sqlType = "REAL";
                        break;

                    case APPOINTMENT_START:
                    case APPOINTMENT_END:
                    case DATETIME:
                        sqlType = "DATETIME";
                        break;

                    case TIME:
                        sqlType = "TIME";
                        break;

                }
            }

            definitions.add(String.format("\"%s\" %s", field.name, sqlType));
        }

        return org.apache.commons.lang3.StringUtils.join(definitions, ", ");
    }

    /**
     * Creates the update sequence table and the push notification table
     */
    public void createSyncTable() {
        // Create the Update Sequence table. This is used to track updates to objects that have to be sent to the server
        execute("CREATE TABLE IF NOT EXISTS dashfaceUpdateSequence (MetaObjectName TEXT, ReferenceRowId INTEGER, PrimaryKey TEXT, Created DATETIME DEFAULT CURRENT_TIMESTAMP, Changed DATETIME, isClientCreated BOOLEAN DEFAULT 1, DeleteAfterSync BOOLEAN DEFAULT 1);", (Object[]) null);

        NotificationStore store = new NotificationStore(metaRegistry);
        ArrayList<String> definitions = new ArrayList<>();

        for (String columnName : store.columns.keySet()) {
            definitions.add(String.format("\"%s\" %s", columnName, store.columns.get(columnName)));
        }

        store.execute(String.format("CREATE TABLE IF NOT EXISTS \"%s\" (%s, PRIMARY KEY(\"Id\"));", "dashfacePushNotificationElement", org.apache.commons.lang3.StringUtils.join(definitions, ", ")), (Object[]) null);
    }

    /**
     * Drops all existing tables from the current database.
     */
    public void dropAllTables() {
        ArrayList<String> tableNames = new ArrayList<>();

        Cursor cursor = queryCursor("SELECT name FROM sqlite_master WHERE type = 'table'", null);
        if (cursor == null) {
            return;
        }

        while (cursor.moveToNext()) {
            String tableName = cursor.getString(0);
            tableNames.add(tableName);
        }

        cursor.close();

        // Remove all tables except for the Android metadata table
        for (String name : tableNames) {
            if (name.equals("android_metadata")) {
                continue;
            }

            execute(String.format("DROP TABLE [%s]", name), (Object[]) null);
        }
        optimizeAndVacuum();
    }

    /**
     * Drops the current triggers from the data base and recreates new ones.
     */
    public void dropTriggers() {
        DataRepository repository = metaRegistry;
        repository.loadTemplates();

        for (MetaObject mo : repository.templates.values()) {
            // Only create triggers for offline capable meta objects
            if (mo.isOfflineCapable()) {
                execute(String.format("DROP TRIGGER IF EXISTS \"%sInsertTrigger\"", mo.name), (Object[]) null);
                execute(String.format("DROP TRIGGER IF EXISTS \"%sUpdateTrigger\"", mo.name), (Object[]) null);
                execute(String.format("DROP TRIGGER IF EXISTS \"%sUpdateTrigger2\"", mo.name), (Object[]) null);
                createTriggers(mo);
            }
        }
    }

    /**
     * Rebuilds the complete database schema from the current meta object set
     */
    public void rebuildSchema() {
        // Create the general sync table
        createSyncTable();

        // Create the tables from the meta objects
        DataRepository repository = this.metaRegistry;
        repository.loadTemplates();

        for (MetaObject mo : repository.templates.values()) {
            // Only write create tables for offline capable meta objects
            if (mo.isOfflineCapable()) {
                this.createTable(mo, true, true);
                this.createIndexes(mo);
            }
        }
    }

}
