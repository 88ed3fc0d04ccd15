package app;

import android.content.DialogInterface;

import de.bralevel.dashface.MainActivity;

/**
 * Positive button of the demo information dialog: the user accepts the demo and the start screen
 * goes on with the synchronisation, as it does for a licensed account.
 */
public class DemoMessageListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;

    public DemoMessageListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        dialog.dismiss();
        this.activity.syncPending = false;
        this.activity.startSync();
    }
}
