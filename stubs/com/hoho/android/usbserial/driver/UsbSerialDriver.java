package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Stand-in for usb-serial-for-android's driver (the library is not served by Maven Central).
 * A plain CDC-ACM style serial device: bulk endpoints for data (reads through a queued UsbRequest,
 * writes as bulk transfers), SET_LINE_CODING for the line parameters.
 */
public class UsbSerialDriver {

    private static final int SET_LINE_CODING = 0x20;
    private static final int REQUEST_TYPE_CLASS_INTERFACE = 0x21;

    private final UsbManager manager;
    private final UsbDevice device;
    private UsbDeviceConnection connection;
    private UsbInterface dataInterface;
    private UsbEndpoint readEndpoint;
    private UsbEndpoint writeEndpoint;
    private UsbRequest readRequest;

    public UsbSerialDriver(UsbManager manager, UsbDevice device) {
        this.manager = manager;
        this.device = device;
    }

    /** The first interface of the device with a bulk IN and a bulk OUT endpoint, or null. */
    static UsbInterface findDataInterface(UsbDevice device) {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface usbInterface = device.getInterface(i);
            if (bulkEndpoint(usbInterface, UsbConstants.USB_DIR_IN) != null
                    && bulkEndpoint(usbInterface, UsbConstants.USB_DIR_OUT) != null) {
                return usbInterface;
            }
        }
        return null;
    }

    private static UsbEndpoint bulkEndpoint(UsbInterface usbInterface, int direction) {
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            UsbEndpoint endpoint = usbInterface.getEndpoint(i);
            if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && endpoint.getDirection() == direction) {
                return endpoint;
            }
        }
        return null;
    }

    public void open() throws IOException {
        dataInterface = findDataInterface(device);
        if (dataInterface == null) {
            throw new IOException("No serial data interface on " + device.getDeviceName());
        }
        connection = manager.openDevice(device);
        if (connection == null) {
            throw new IOException("Could not open " + device.getDeviceName());
        }
        if (!connection.claimInterface(dataInterface, true)) {
            connection.close();
            connection = null;
            throw new IOException("Could not claim the data interface of " + device.getDeviceName());
        }
        readEndpoint = bulkEndpoint(dataInterface, UsbConstants.USB_DIR_IN);
        writeEndpoint = bulkEndpoint(dataInterface, UsbConstants.USB_DIR_OUT);
        readRequest = new UsbRequest();
        readRequest.initialize(connection, readEndpoint);
    }

    public void close() throws IOException {
        if (connection == null) {
            throw new IOException("Not open");
        }
        readRequest.close();
        connection.releaseInterface(dataInterface);
        connection.close();
        connection = null;
    }

    /** Line coding: baud rate (little endian), stop bits (0 = 1, 1 = 1.5, 2 = 2), parity, data bits. */
    public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
        checkOpen();
        byte stopBitsCode = (byte) (stopBits == 2 ? 2 : stopBits == 3 ? 1 : 0);
        byte[] lineCoding = {
                (byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24),
                stopBitsCode, (byte) parity, (byte) dataBits};
        int sent = connection.controlTransfer(REQUEST_TYPE_CLASS_INTERFACE, SET_LINE_CODING, 0,
                dataInterface.getId(), lineCoding, lineCoding.length, 1000);
        if (sent < 0) {
            throw new IOException("Setting the line parameters failed");
        }
    }

    /**
     * Reads through the open read request; waits until the device sends data. Each request asks for one
     * byte, so a request never waits for more than the device has sent; returns the count read.
     */
    public int read(byte[] buffer, int timeoutMillis) throws IOException {
        checkOpen();
        ByteBuffer data = ByteBuffer.wrap(buffer);
        if (!readRequest.queue(data, 1) || connection.requestWait() != readRequest) {
            throw new IOException("Reading from " + device.getDeviceName() + " failed");
        }
        return data.position();
    }

    public int write(byte[] data, int timeoutMillis) throws IOException {
        checkOpen();
        int written = connection.bulkTransfer(writeEndpoint, data, data.length, timeoutMillis);
        if (written < 0) {
            throw new IOException("Write failed");
        }
        return written;
    }

    private void checkOpen() throws IOException {
        if (connection == null) {
            throw new IOException("Not open");
        }
    }

    @Override
    public String toString() {
        return "UsbSerialDriver " + device.getDeviceName();
    }
}
