/*
 * Base for a USB serial link with a progress dialog. requestUsbPermission registers usbReceiver
 * and shows Rs232Dialog. A granted permission starts DeviceScanTask on the UI thread, while a
 * refusal reports onConnectionStateChanged(false). Bytes from the SerialInputOutputManager reach
 * onDataReceived through listener, and a reader error calls onReady. sendLine writes
 * carriage-return-terminated commands to serialPort, and appendLog and clearLog change the
 * dialog's log view on the UI thread. close unregisters the receiver, stops the reader and closes
 * the port, and subclasses supply the four callbacks.
 */
package app.util;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.util.SerialInputOutputManager;

import de.bralevel.dashface.DashfaceApplication;
import de.bralevel.dashface.RootViewActivity;

import app.model.enums.SyncState;
import app.views.Rs232Dialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * controls serial connection with COM-Port of android device.
 */
public abstract class Rs232Connection {

    public UsbManager usbManager;

    /**
     * Log verbosity passed to the dialog and read by Rs232Sender; the subclass sets it.
     */
    public SyncState informationLevel;

    /**
     * Created by requestUsbPermission; appendLog and clearLog do nothing until it exists and is
     * attached to an activity.
     */
    public Rs232Dialog dialog;

    public boolean connected = false;

    /**
     * Pairs a USB device with its serial driver; this is the element type of deviceEntries.
     */
    public static class UsbDeviceEntry {
        public final UsbDevice device;
        public final UsbSerialDriver port;

        public UsbDeviceEntry(UsbDevice device, UsbSerialDriver port) {
            this.device = device;
            this.port = port;
        }
    }

    public abstract void onFinished();

    public abstract void onReady();

    public abstract void onConnectionStateChanged(boolean connected);

    public abstract void onDataReceived(byte[] data);

    /**
     * Can be called when the receiver was never registered. The reader is stopped and cleared
     * before the port is closed, and an error from closing the port is only printed.
     */
    public void close() {
        try {
            DashfaceApplication.instance.unregisterReceiver(usbReceiver);
        } catch (IllegalArgumentException e) {
            // receiver was not registered
        }

        if (connection != null) {
            connection.stop();
            connection = null;
        }

        try {
            serialPort.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void requestUsbPermission() {
        // Broadcast for the permission reply, with request code 0 and no flags; the matching
        // filter is registered on the application instance right after.
        permissionIntent = PendingIntent.getBroadcast(DashfaceApplication.instance, 0, new Intent(ACTION_USB_PERMISSION), 0);
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        DashfaceApplication.instance.registerReceiver(usbReceiver, filter);

        dialog = new Rs232Dialog(this, informationLevel);
        // Shows the dialog with the current activity's fragment manager, so that activity must be
        // a RootViewActivity.
        dialog.show(((RootViewActivity)DashfaceApplication.instance.currentActivity).getSupportFragmentManager(), "rs232");
    }

    /**
     * receives the result of the USB permission request
     */
    public final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if (ACTION_USB_PERMISSION.equals(intent.getAction())) {
                synchronized (this) {
                    // A grant without a device in the intent does nothing.
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        if (device != null) {
                            // device available
                            RootViewActivity activity = (RootViewActivity) DashfaceApplication.instance.currentActivity;
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    // Geräte-Suche vom UI-Thread aus starten
                                    new DeviceScanTask(Rs232Connection.this).execute((Void) null);
                                }
                            });
                        }
                    } else {
                        onConnectionStateChanged(false);
                    }
                }
            }
        }
    };

    public void appendLog(final String text) {

        // Returns without logging while the dialog is missing or detached from its activity.
        if (dialog == null || dialog.getActivity() == null) {
            return;
        }

        // The text is appended on the UI thread; an exception while posting is ignored and does
        // not reach the caller.
        try {
            dialog.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    dialog.logView.append(text + "\n");
                }
            });
        } catch (Exception e) {

        }
    }

    public void sendLine(String line) {
        // Nothing is sent until a serial port has been assigned.
        if (serialPort == null) {
            return;
        }
        // Each command ends with a carriage return; no line feed is added.
        line = line + "\r";

        try {
            // Encodes with the platform default charset and waits up to WRITE_WAIT_MILLIS (1000
            // ms) for the write; an IOException is printed, not passed on.
            serialPort.write(line.getBytes(), WRITE_WAIT_MILLIS);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void clearLog() {

        if (dialog == null || dialog.getActivity() == null) {
            return;
        }

        try {
            dialog.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    dialog.logView.setText("");
                }
            });
        } catch (Exception e) {

        }
    }

    /**
     * Background reader for the port; close stops it and sets it to null.
     */
    public SerialInputOutputManager connection;

    public UsbSerialDriver serialPort = null;

    /**
     * Counter that Rs232Sender.onFinished resets to 0.
     */
    public int sentCount = 0;

    /**
     * Bridges the reader's callbacks: incoming bytes go to onDataReceived, and a reader error
     * calls onReady.
     */
    public final SerialInputOutputManager.Listener listener = new SerialInputOutputManager.Listener() {


        @Override
        public void onNewData(byte[] data) {
            onDataReceived(data);
        }

        @Override
        public void onRunError(Exception e) {
            onReady();
        }
    };

    public final List<UsbDeviceEntry> deviceEntries = new ArrayList<>();

    public PendingIntent permissionIntent;
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    private static final int WRITE_WAIT_MILLIS = 1000;

    private static final String ACTION_USB_PERMISSION = "de.bralevel.dashface.USB_PERMISSION";
}
