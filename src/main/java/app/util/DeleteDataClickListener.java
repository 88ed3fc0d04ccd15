package app.util;

import android.content.DialogInterface;
import android.os.AsyncTask;

/**
 * Helper for {@link DialogInterface.OnClickListener} for click on button to delete data
 */
public class DeleteDataClickListener implements DialogInterface.OnClickListener {

    public final ClearDataTask task;

    public DeleteDataClickListener(ClearDataTask task) {
        this.task = task;
    }

    public void onClick(DialogInterface dialog, int id) {
        // Runs the clear without a backup, because uploadBackup keeps its default of false.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
