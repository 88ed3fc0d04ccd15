/*
 * Handles the cancel button of the clear-data prompt. It logs the choice, closes the dialog and
 * reports onClearFinished(false, true) to the task's callback without running the task, so no data
 * is removed.
 */
package app.util;

import android.content.DialogInterface;

import app.logging.DatabaseLogger;
import app.logging.LogLevel;

public class CancelClearClickListener implements DialogInterface.OnClickListener {

    public final ClearDataTask task;

    public CancelClearClickListener(ClearDataTask task) {
        this.task = task;
    }

    public void onClick(DialogInterface dialog, int id) {
        DatabaseLogger.getInstance().writeLog(LogLevel.Info, "ClearData", "Daten löschen wurde vom Benutzer abgebrochen", null);

        dialog.cancel();
        if (task.callback != null) {
            task.callback.onClearFinished(false, true);
        }
    }
}
