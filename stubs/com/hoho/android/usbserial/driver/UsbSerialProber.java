package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for usb-serial-for-android's prober (the library is not served by Maven Central).
 * Offers one driver for each device that has an interface with a bulk IN and a bulk OUT endpoint.
 */
public class UsbSerialProber {

    public static List<UsbSerialDriver> probeSingleDevice(UsbManager manager, UsbDevice device) {
        List<UsbSerialDriver> drivers = new ArrayList<>();
        if (UsbSerialDriver.findDataInterface(device) != null) {
            drivers.add(new UsbSerialDriver(manager, device));
        }
        return drivers;
    }
}
