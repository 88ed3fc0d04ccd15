/*
 * When the dialog button is pressed, cancels the ProgressTask's stored AsyncTask and allows its
 * running thread to be interrupted; does nothing while no task is set.
 */
package app.ui.progress;

import android.content.DialogInterface;

public class DialogButtonListener implements DialogInterface.OnClickListener {

    public final ProgressTask task;

    public DialogButtonListener(ProgressTask task) {
        this.task = task;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (task.task != null) {
            task.task.cancel(true);
        }
    }
}
