/*
 * Scans the attached USB devices on a background thread, probes each one for serial drivers and
 * logs what it finds. Back on the main thread, it replaces the shared device list on the
 * Rs232Connection and tries to open the first entry. Opening closes any previous port, sets 9600
 * baud with 8 data bits, 1 stop bit and no parity, and reports the result through
 * onConnectionStateChanged. It then replaces any running SerialInputOutputManager with a new one
 * submitted to the connection's executor. If the first device lacks USB permission, a request is
 * sent and nothing is opened in this run.
 */
package app.util;

import android.hardware.usb.UsbDevice;
import android.os.AsyncTask;
import android.os.SystemClock;

import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialProber;
import com.hoho.android.usbserial.util.HexDump;
import com.hoho.android.usbserial.util.SerialInputOutputManager;

import de.bralevel.dashface.DashfaceApplication;
import de.infonova.ifas.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DeviceScanTask extends AsyncTask<Void, Void, List<Rs232Connection.UsbDeviceEntry>> {
    /**
     * Shared connection whose log, USB manager, device list, port and IO manager this task reads
     * and overwrites.
     */
    public final Rs232Connection console;


    @Override
    public List<Rs232Connection.UsbDeviceEntry> doInBackground(Void... params) {
        console.appendLog(DashfaceApplication.instance.getString(R.string.rs232_refresh_device_list));

        // Delays enumeration by one second on the worker thread, so the UI thread is not held up.
        SystemClock.sleep(1000);

        List<Rs232Connection.UsbDeviceEntry> result = new ArrayList<>();
        for (final UsbDevice device : console.usbManager.getDeviceList().values()) {
            final List<UsbSerialDriver> drivers = UsbSerialProber.probeSingleDevice(console.usbManager, device);
            String devicString = String.format("Vendor %s Product %s",
                    HexDump.toHexString((short) device.getVendorId()),
                    HexDump.toHexString((short) device.getProductId()));

            console.appendLog("Found usb device: " + devicString);
            // Devices without a driver are still listed with a null driver, so the result has at
            // least one entry per device and one per driver; for example, two devices with 0 and 2
            // drivers give 3 entries.
            if (drivers.isEmpty()) {
                console.appendLog("  - No UsbSerialDriver available.");
                result.add(new Rs232Connection.UsbDeviceEntry(device, null));

            } else {
                for (UsbSerialDriver driver : drivers) {
                    console.appendLog("  + " + driver);
                    result.add(new Rs232Connection.UsbDeviceEntry(device, driver));
                }
            }
        }
        return result;
    }

    @Override
    public void onPostExecute(List<Rs232Connection.UsbDeviceEntry> result) {
        console.deviceEntries.clear();
        console.deviceEntries.addAll(result);
        console.appendLog(DashfaceApplication.instance.getString(R.string.rs232_refresh_devices_finished, console.deviceEntries.size()));

        // An empty scan only reports the disconnected state and leaves the current port and IO
        // manager as they are.
        if (console.deviceEntries.size() < 1) {
            console.onConnectionStateChanged(false);
            return;
        }

        // Only the first entry is ever used; without permission the method returns before touching
        // the current port.
        if (!console.usbManager.hasPermission(console.deviceEntries.get(0).device)) {
            console.usbManager.requestPermission(console.deviceEntries.get(0).device, console.permissionIntent);
            return;
        }

        Rs232Connection.UsbDeviceEntry entry = console.deviceEntries.get(0);
        // open selected serial device
        console.connected = false;
        // The previous port is closed before its reference is overwritten, and close failures are
        // ignored because the reference is dropped either way.
        if (console.serialPort != null) {
            try {
                console.serialPort.close();
            } catch (IOException ignored) {
            }
        }
        console.serialPort = entry.port;
        if (console.serialPort == null) {
            console.appendLog(DashfaceApplication.instance.getString(R.string.rs232_no_device_found));
        } else {
            try {
                console.serialPort.open();
                console.serialPort.setParameters(9600,
                        8, // data bits
                        1, // stop bits
                        0); // parity
            } catch (final IOException e) {
                console.appendLog(DashfaceApplication.instance.getString(R.string.rs232_error_device_open, e.getMessage()));
                // The half-opened port is closed and cleared, and the method returns without
                // starting an IO manager for it.
                try {
                    console.serialPort.close();
                } catch (IOException ignored) {
                }
                console.serialPort = null;
                return;
            }
            console.appendLog(DashfaceApplication.instance.getString(R.string.rs232_serial_start, console.serialPort.getClass().getSimpleName()));
            console.onConnectionStateChanged(true);
        }
        // The old IO manager is stopped even when no new port was opened, so a null port leaves no
        // reader attached.
        if (console.connection != null) {
            console.connection.stop();
            console.connection = null;
        }

        if (console.serialPort != null) {
            SerialInputOutputManager ioManager = new SerialInputOutputManager(console.serialPort, console.listener);
            console.connection = ioManager;
            console.executor.submit(ioManager);
        }
    }

    public DeviceScanTask(Rs232Connection console) {
        super();
        this.console = console;
    }

}
