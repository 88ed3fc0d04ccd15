/*
 * Dialog fragment that shows the serial console layout under a given title, with only a cancel
 * button. consoleView is set when onCreateDialog runs and stays null until then, so code writing
 * console text must wait until the dialog is created.
 */
package app.scripting;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import de.bralevel.dashface.DashfaceApplication;
import de.bralevel.dashface.RootViewActivity;
import de.infonova.ifas.R;

/**
 * Suppressed because a fragment with a non-default constructor would otherwise be flagged.
 */
@SuppressLint({ "ValidFragment" })
public class SerialConsoleDialog extends DialogFragment
{
    public final String title;
    public TextView consoleView;
    
    // The framework re-creates fragments through this constructor, so such an instance shows an
    // empty title.
    public SerialConsoleDialog() {
        this.title = "";
    }
    
    public SerialConsoleDialog(final String title) {
        this.title = title;
    }
    
    @Override
    public Dialog onCreateDialog(final Bundle bundle) {
        // The layout is inflated with the application's current activity, which must be a
        // RootViewActivity.
        final View inflate = LayoutInflater.from((RootViewActivity)DashfaceApplication.instance.currentActivity).inflate(R.layout.serial_console, null);
        this.consoleView = (TextView)inflate.findViewById(R.id.consoleText);
        return new AlertDialog.Builder(this.getActivity()).setView(inflate).setTitle(this.title).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialogInterface, final int n) {
                // Cancel only dismisses the dialog and triggers no other action.
                dialogInterface.dismiss();
            }
        }).create();
    }
}
