/*
 * Removes local offline data on a background thread, optionally after saving pending upload data
 * to a separate backup file. showConfirmDialog is the entry point: with no pending rows in the
 * update-sequence table it starts the task at once, otherwise it asks the user. The three buttons
 * either start the task, cancel it, or set uploadBackup and start it. doInBackground aborts sync,
 * writes the backup when requested, drops tables, empties BinaryFile and deletes the download,
 * files and cache directories except kept names. onPostExecute closes the progress dialog, reports
 * to ClearDataCallback, broadcasts SYNC_FINISHED and shares the backup file.
 */
package app.util;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.google.common.io.Files;

import app.backup.database.BackupDatabase;
import app.backup.database.BackupDatabase2;
import app.backup.database.OfflineDatabase;
import app.backup.database.OfflineObjectWriter;
import app.backup.database.SchemaManager;
import app.download.binary.TransferDatabase;
import app.logging.LoggedStatement;
import app.model.DataRepository;
import app.model.MetaObject;
import app.model.MetaObject2;
import app.model.update.UpdateSequenceEntry;
import app.offline.sync.OfflineSyncManager;
import app.ui.OfflineSettings;

import de.bralevel.dashface.DashfaceApplication;
import de.infonova.ifas.R;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Helper for deleting data in {@link AsyncTask}
 */
public class ClearDataTask extends AsyncTask<Void, Integer, Object> {
    /**
     * Supplies the dialogs, settings, app directories and broadcast sender used by the task.
     */
    public final Context context;

    /**
     * Repository that every database helper in the task is built on, both for reading pending
     * uploads and for dropping tables.
     */
    public final DataRepository database;

    /**
     * When true, showConfirmDialog starts the task without asking; the only constructor sets it
     * false.
     */
    public final boolean suppressDialog;

    /**
     * When true, the schema is rebuilt after all tables are dropped; when false, the tables stay
     * dropped.
     */
    public final boolean deleteDatabase;

    /**
     * Set by UploadBackupClickListener before execution. It turns on the backup step, keeps the
     * backup file during deletion and makes onPostExecute share it.
     */
    public boolean uploadBackup;

    public ClearDataCallback callback;

    /**
     * Defaults to true. When it is cleared before execution, no progress dialog is created and
     * progressDialog stays null, which the null checks in the callbacks allow.
     */
    public boolean showProgress = true;

    public ProgressDialog progressDialog;

    /**
     * restart is true unless the run returned an exception; stop is true only when it comes from
     * the cancel button.
     */
    public interface ClearDataCallback {
        void onClearFinished(boolean restart, boolean stop);
    }

    public ClearDataTask(Context context, DataRepository database, ClearDataCallback callback, boolean deleteDatabase) {
        this.context = context;
        this.database = database;
        this.callback = callback;
        this.deleteDatabase = deleteDatabase;
        suppressDialog = false;
    }

    /**
     * Returns null on success, or an IOException when the backup step fails; onPostExecute tells
     * these two results apart.
     */
    public Object doInBackground(Void... param) {

        // Stops any running sync before anything is read or removed.
        OfflineSyncManager.abortSync(context);

        if (uploadBackup) {
            // Aktuelles Upload-Backup sichern
            OfflineDatabase db = new OfflineDatabase(database);
            // Opens a fresh backup database. Success shows only through the static database3
            // handle, so a null handle returns an IOException before anything is cleared.
            BackupDatabase2 newBackupDb = new BackupDatabase2(database);
            newBackupDb.openDatabase();
            if (BackupDatabase2.database3 == null) {
                return new IOException("backup database could not be opened");
            }
            newBackupDb.createSyncTable();

            // kopiere nur die aktuellen Templates
            DataRepository backupRegistry = newBackupDb.metaRegistry;
            // Only offline-capable templates from the backup registry get a table in the backup
            // database.
            backupRegistry.loadTemplates();

            for (MetaObject mo : backupRegistry.templates.values()) {
                if (mo.isOfflineCapable()) {
                    newBackupDb.createTable(mo, false, false);
                }
            }

            ArrayList<MetaObject2> foundMetaObjects = new ArrayList<>();
            // First pass: loads each queued object in queue order. Rows naming a template the
            // registry does not know, or whose object cannot be loaded, are skipped.
            Cursor c = db.queryCursor("SELECT MetaObjectName, ReferenceRowId FROM dashfaceUpdateSequence ORDER BY rowid", null);
            if (c != null) {
                while(c.moveToNext()) {
                    String metaObjectName = c.getString(c.getColumnIndex("MetaObjectName"));
                    long rowId = c.getLong(c.getColumnIndex("ReferenceRowId"));

                    MetaObject mo = db.metaRegistry.findTemplateByName(metaObjectName);
                    if (mo == null) {
                        continue;
                    }

                    MetaObject2 metaObject = db.loadUpdateByRowId(mo, rowId, false, true);
                    if (metaObject != null) {
                        foundMetaObjects.add(metaObject);
                    }
                }
                c.close();
            }

            OfflineObjectWriter writer = new BackupDatabase(newBackupDb.metaRegistry);
            // Writes each collected object into the backup, looking up its template in the backup
            // registry by metaObjectId; the templates are reloaded on every pass.
            for (MetaObject2 metaObject : foundMetaObjects ) {
                DataRepository registry = newBackupDb.metaRegistry;
                registry.loadTemplates();

                MetaObject object = registry.templates.get(metaObject.metaObjectId);
                metaObject.loadDataFields(newBackupDb.metaRegistry, object);
                writer.saveObject(metaObject, false, object, metaObject.parentId, true);
            }

            ArrayList<UpdateSequenceEntry> entries = new ArrayList<>();
            // Second pass copies the queue rows themselves, with keys and timestamps, in rowid
            // order, so the backup keeps the upload order.
            c = db.queryCursor("SELECT MetaObjectName, ReferenceRowId, PrimaryKey, Created, Changed, isClientCreated FROM dashfaceUpdateSequence ORDER BY rowid", null);
            if (c != null) {
                while(c.moveToNext()) {
                    String metaObjectName = c.getString(c.getColumnIndex("MetaObjectName"));
                    long rowId = c.getLong(c.getColumnIndex("ReferenceRowId"));
                    String primaryKey = c.getString(c.getColumnIndex("PrimaryKey"));
                    String created = c.getString(c.getColumnIndex("Created"));
                    String changed = c.getString(c.getColumnIndex("Changed"));
                    // The flag is read as true only for the stored value 1 and is written back
                    // below as 1 or 0.
                    boolean isClientCreated = c.getInt(c.getColumnIndex("isClientCreated")) == 1;

                    entries.add(new UpdateSequenceEntry(metaObjectName, rowId, primaryKey, created, changed, isClientCreated));
                }
                c.close();
            }

            LoggedStatement insertStatement = new LoggedStatement(newBackupDb.metaRegistry, BackupDatabase2.database3, "INSERT INTO dashfaceUpdateSequence (MetaObjectName, ReferenceRowId, PrimaryKey, Created, Changed, isClientCreated) VALUES (?, ?, ?, ?, ?, ?)");

            for (UpdateSequenceEntry entry : entries) {
                // Resets the prepared statement before each row so it can be bound and executed
                // again.
                insertStatement.reset();
                insertStatement.bindObject(1, entry.metaObjectName);
                insertStatement.bindObject(2, entry.referenceRowId);
                insertStatement.bindObject(3, entry.primaryKey);
                if (entry.created != null) {
                    insertStatement.bindObject(4, entry.created);
                } else {
                    insertStatement.bindObject(4, null);
                }

                if (entry.changed != null) {
                    insertStatement.bindObject(5, entry.changed);
                } else {
                    insertStatement.bindObject(5, null);
                }
                insertStatement.bindObject(6, entry.clientCreated ? 1 : 0);
                insertStatement.executeInsert();
            }

            newBackupDb = new BackupDatabase2(database);

            // Backup-Datenbank unter einem neuen Namen abspeichern
            try {
                // The backup is written to a private file under the same name that onPostExecute
                // shares. If the copy fails, nothing is cleared and nothing is shared.
                OutputStream output = DashfaceApplication.instance.openFileOutput("UploadBackupDatabase.sqlite", Context.MODE_PRIVATE);
                try {
                    // Copies the whole backup database file, found through the path of the open
                    // handle, into the private output; the finally closes the stream even when the
                    // copy throws.
                    Files.copy(new File(BackupDatabase2.database3.getPath()), output);
                } finally {
                    output.close();
                }
            } catch(IOException e) {
                e.printStackTrace();
                return e;
            }

            // Called without values; onProgressUpdate only sets the same message again on the
            // progress dialog.
            publishProgress();
        }

        // From here on, data is removed whether or not a backup was requested.
        OfflineSyncManager.clearAllData();

        try {

            // Exceptions from dropping, rebuilding or emptying BinaryFile are printed and
            // swallowed, so the settings and file cleanup below still run and the result stays
            // null.
            SchemaManager manager = new SchemaManager(database);
            manager.dropAllTables();

            if (deleteDatabase) {
                manager.rebuildSchema();
            }

            // eventuell gespeicherte Binaries ebenfalls löschen
            String del = String.format("DELETE FROM \"%s\"", "BinaryFile");
            new TransferDatabase(database).execSql(del);
        } catch (Exception e) {
            e.printStackTrace();
        }

        OfflineSettings offlineSettings = new OfflineSettings(context);
        // Resets the offline-objects check flag so it reads as unchecked after clearing.
        offlineSettings.setOfflineObjectsChecked(false);

        // This directory can be null when external storage is unavailable, hence the null check.
        File externalDownloadsDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);

        if (externalDownloadsDir != null && externalDownloadsDir.exists()) {
            System.out.println("1. External Downloads: lösche " + externalDownloadsDir.getName());
            deleteRecursively(externalDownloadsDir);
        }

        // The path with a trailing separator still names the internal files directory.
        File filesDir = new File(context.getFilesDir() + File.separator);

        if (filesDir.exists()) {
            System.out.println("2. Internal Downloads: lösche " + filesDir.getName());
            deleteRecursively(filesDir);
        }

        // The cache directory goes through the same name filter as the other directories.
        deleteRecursively(context.getCacheDir());

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        // Removes the stored last download sync time; commit writes synchronously and runs here on
        // the background thread.
        editor.remove("LastDownloadSyncDateString");
        editor.commit();

        // A null result marks success for onPostExecute.
        return null;
    }

    /**
     * Runs on the UI thread before doInBackground. The dialog cannot be dismissed by touch or
     * back, so it stays until onPostExecute closes it.
     */
    public void onPreExecute() {
        if (showProgress) {
            progressDialog = new ProgressDialog(context, R.style.Theme_AppCompat_DayNight_DarkActionBar);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(DashfaceApplication.instance.getText(R.string.deleting_local_data));
            progressDialog.setIndeterminate(true);
            progressDialog.show();
        }
    }

    /**
     * Triggered by the publishProgress call made after the backup file is written.
     */
    public void onProgressUpdate(Integer... value) {
        if (progressDialog != null) {
            progressDialog.setMessage(DashfaceApplication.instance.getText(R.string.deleting_local_data));
        }
    }

    /**
     * Runs on the UI thread with the value doInBackground returned.
     */
    public void onPostExecute(Object result) {
        if (progressDialog != null) {
            progressDialog.cancel();
        }

        if (callback != null) {
            // A failed backup, which cleared nothing, reports restart=false; later failing steps
            // inside doInBackground still report restart=true.
            callback.onClearFinished(!(result instanceof Exception), false);
        }

        // Sent after every run, including one whose backup failed.
        Intent intentTB = new Intent("SYNC_FINISHED");
        context.sendBroadcast(intentTB);

        // The file is shared only when a backup was requested and the run returned null, which
        // means the copy succeeded.
        if (uploadBackup && result == null) {
            File backupFile = new File(DashfaceApplication.instance.getFilesDir(), "UploadBackupDatabase.sqlite");
            AppUtils.shareFile(context, backupFile);
        }
    }

    /**
     * True when metaViews.archive or metaViews.json exists in the files directory; both names end
     * in a suffix that deleteRecursively keeps, so they survive clearing.
     */
    public static boolean hasArchiveFiles() {
        String archivePath = DashfaceApplication.instance.getFilesDir() + File.separator + "metaViews.archive";
        String jsonPath = DashfaceApplication.instance.getFilesDir() + File.separator + "metaViews.json";

        File archiveFile = new File(archivePath);
        File jsonFile = new File(jsonPath);
        return archiveFile.exists() || jsonFile.exists();
    }

    public boolean showConfirmDialog() {
        OfflineDatabase db = new OfflineDatabase(database);
        // Counts pending upload rows. Example: 0 rows starts the task at once, while 3 rows shows
        // the prompt.
        int hasUploadData = db.queryForInt("SELECT count(*) FROM dashfaceUpdateSequence", null);

        boolean showConfirmDialog = hasUploadData > 0 ? true : false;

        if (suppressDialog || (!showConfirmDialog)) {
            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {

            AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.Theme_AppCompat_DayNight_DarkActionBar);
            builder.setMessage(R.string.handle_local_upload_data_message);

            // Not cancelable, so the prompt closes only through one of its three buttons: delete,
            // cancel, or back up and then delete.
            builder.setCancelable(false)
                    .setPositiveButton(R.string.delete_local_data, new DeleteDataClickListener(this))
                    .setNegativeButton(android.R.string.cancel, new CancelClearClickListener(this))
                    .setNeutralButton(R.string.send_upload_data, new UploadBackupClickListener(this));

            AlertDialog alert = builder.create();
            alert.show();
        }
        // Returns true on both paths, whether the task was started or the prompt was shown.
        return true;
    }

    /**
     * delete files and folder recursively
     *
     * @param fileOrDirectory file or directory to delete
     */
    public final void deleteRecursively(File fileOrDirectory) {

        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles()) {
                deleteRecursively(child);
            }
        }

        // Depth-first, so children go before their directory. Names ending in .archive, .json or
        // credentials.plist are kept, and so is the upload backup that onPostExecute shares; any
        // directory holding one stays because it is not empty.
        if (fileOrDirectory.getName().endsWith(".archive") || fileOrDirectory.getName().endsWith("credentials.plist") ||
                fileOrDirectory.getName().endsWith(".json")
                || (uploadBackup && fileOrDirectory.getName().equals("UploadBackupDatabase.sqlite"))) {
            // Einstellungen und Archiv-Dateien nicht löschen
        } else
            fileOrDirectory.delete();
    }
}
