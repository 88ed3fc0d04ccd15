/*
 * Shows the console view of an RS-232 session and drives the Rs232Connection's lifecycle. On
 * creation it gives the connection the USB manager and starts a DeviceScanTask. Both the Cancel
 * button and cancelling the dialog call onFinished.
 */
package app.views;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import app.model.enums.SyncState;
import app.util.DeviceScanTask;
import app.util.Rs232Connection;
import de.infonova.ifas.R;

/**
 * Log window of an RS-232 session. Creating it looks up the USB service and starts the first
 * device scan; cancelling it ends the session through onFinished().
 */
@SuppressLint({ "ValidFragment" })
public class Rs232Dialog extends DialogFragment {

    public final Rs232Connection connection;
    public TextView logView;

    // Used when the framework recreates the fragment. The connection is then null, so no USB scan
    // starts and neither cancel path calls onFinished.
    public Rs232Dialog() {
        this(null, null);
    }

    public Rs232Dialog(Rs232Connection connection, SyncState informationLevel) {
        this.connection = connection;
    }

    @Override
    public Dialog onCreateDialog(Bundle bundle) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.serial_console, null);
        logView = (TextView) view.findViewById(R.id.consoleText);
        if (connection != null) {
            // The manager is set on the connection before the scan task starts, because the task
            // receives only the connection.
            connection.usbManager = (UsbManager) getActivity().getSystemService(Context.USB_SERVICE);
            new DeviceScanTask(connection).execute((Void) null);
        }
        return new AlertDialog.Builder(getActivity()).setView(view)
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        if (connection != null) {
                            // The Cancel button and onCancel below both end the session.
                            connection.onFinished();
                        }
                    }
                }).create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (connection != null) {
            connection.onFinished();
        }
    }
}
