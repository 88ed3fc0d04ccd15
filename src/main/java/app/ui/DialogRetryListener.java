/*
 * Dialog button handler that cancels the dialog and then opens settings through
 * MainActivity.openSettings for the held activity.
 */
package app.ui;

import android.content.DialogInterface;

import de.bralevel.dashface.MainActivity;

public class DialogRetryListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;

    public DialogRetryListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int id)
    {
        dialog.cancel();
        MainActivity.openSettings(this.activity);
    }
}
