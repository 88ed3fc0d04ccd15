/*
 * Dialog button handler that only dismisses its dialog. The SettingsFragment passed to the
 * constructor is not kept.
 */
package app.ui;

import android.content.DialogInterface;

import de.bralevel.dashface.SettingsActivity.SettingsFragment;

public class DismissClickListener implements DialogInterface.OnClickListener {

    public DismissClickListener(SettingsFragment settingsFragment) {}
    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
