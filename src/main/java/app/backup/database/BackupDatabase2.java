/*
 * Opens an encrypted SQLCipher database file in the app's database directory and keeps the
 * connection in a static field, so all instances share one connection. getDatabase returns
 * whatever openDatabase last stored: null before a successful open or after a failed one.
 */
package app.backup.database;

import app.model.DataRepository;

import java.io.File;

import android.util.Log;

import net.sqlcipher.database.SQLiteDatabase;

public class BackupDatabase2 extends SchemaManager
{
    public static SQLiteDatabase database3;
    
    public BackupDatabase2(DataRepository dataRepository) {
        super(dataRepository);
    }
    
    @Override
    public SQLiteDatabase getDatabase() {
        return BackupDatabase2.database3;
    }
    
    @Override
    public void openDatabase() {
        // Reopens only when no connection exists or it was closed, so repeated calls reuse the
        // live connection.
        if (BackupDatabase2.database3 == null || !BackupDatabase2.database3.isOpen()) {
            // The native SQLCipher libraries must be loaded before the open call below.
            SQLiteDatabase.loadLibs(super.context);
            final File databasePath = super.context.getDatabasePath("UploadBackupDatabase.sqlite");
            try {
                if (!databasePath.exists()) {
                    databasePath.getParentFile().mkdirs();
                }
                BackupDatabase2.database3 = SQLiteDatabase.openOrCreateDatabase(databasePath.getPath(), "", null);
            }
            catch (Exception ex) {
                Log.e("dashface", "opening backup database failed", ex);
                // A failed open leaves the field null, so getDatabase reports no database.
                BackupDatabase2.database3 = null;
            }
        }
    }
}
