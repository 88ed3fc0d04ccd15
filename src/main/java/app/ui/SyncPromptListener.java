/*
 * Dialog button handler that picks the next step. If archive files exist, it cancels the dialog
 * and runs the clear-data step; otherwise it starts sync without cancelling the dialog.
 */
package app.ui;

import android.content.DialogInterface;

import de.bralevel.dashface.MainActivity;

import app.util.ClearDataTask;

public class SyncPromptListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public SyncPromptListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int id)
    {
        boolean hasArchive = ClearDataTask.hasArchiveFiles();
        if (hasArchive) {
            dialog.cancel();
            MainActivity.runClearData(this.activity);
        } else {
            MainActivity.runStartSync(this.activity);
        }
    }
}
