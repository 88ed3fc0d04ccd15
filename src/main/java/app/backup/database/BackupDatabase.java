package app.backup.database;

import app.model.DataRepository;

import java.io.File;

import android.util.Log;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Class which provides the databse access for the backup database
 */
public class BackupDatabase extends OfflineObjectWriter {

    public BackupDatabase(DataRepository metaRegistry) {
        super(metaRegistry);
    }

    /**
     * Gets the database
     * <p/>
     * Returns The database
     */
    @Override
    public SQLiteDatabase getDatabase() {
        return backupDatabase;
    }

    /**
     * Instance of the database connection
     */
    public static SQLiteDatabase backupDatabase;

    @Override
    public void openDatabase() {

        if(backupDatabase == null || !backupDatabase.isOpen()) {
            // Initialize the library
            SQLiteDatabase.loadLibs(this.context);

            File databaseFile = this.context.getDatabasePath("UploadBackupDatabase.sqlite");

            try {
                // Check if the backup path exists
                if (!databaseFile.exists()) {
                    databaseFile.getParentFile().mkdirs();
                }

                backupDatabase = SQLiteDatabase.openOrCreateDatabase(databaseFile.getPath(), "", null);
            } catch (Exception e) {
                Log.e("dashface", "opening backup database failed", e);
                backupDatabase = null;
            }
        }
    }
}
