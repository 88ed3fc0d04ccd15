/*
 * When the dialog is cancelled, for example with Back, cancels the ProgressTask's AsyncTask with
 * interruption allowed; skips a null task.
 */
package app.ui.progress;

import android.content.DialogInterface;

public class DialogCancelListener implements DialogInterface.OnCancelListener {
    public final ProgressTask task;


    public DialogCancelListener(ProgressTask task) {
        this.task = task;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (task.task != null) {
            task.task.cancel(true);
        }
    }
}
