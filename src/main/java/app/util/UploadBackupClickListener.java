/*
 * Handles the backup button of the clear-data prompt: it logs the choice, then starts the task
 * with the backup step turned on.
 */
package app.util;

import android.content.DialogInterface;
import android.os.AsyncTask;

import app.logging.DatabaseLogger;
import app.logging.LogLevel;

public class UploadBackupClickListener implements DialogInterface.OnClickListener {

    public final ClearDataTask task;

    public UploadBackupClickListener(ClearDataTask task) {
        this.task = task;
    }

    public void onClick(DialogInterface dialog, int id) {
        DatabaseLogger.getInstance().writeLog(LogLevel.Info, "ClearData", "Upload-Daten werden in einem Backup gesichert", null);

        // Set before execution, because doInBackground, deleteRecursively and onPostExecute all
        // read this flag.
        task.uploadBackup = true;
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
