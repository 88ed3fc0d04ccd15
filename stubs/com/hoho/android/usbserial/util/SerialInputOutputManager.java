package com.hoho.android.usbserial.util;

import com.hoho.android.usbserial.driver.UsbSerialDriver;

import java.io.IOException;
import java.util.Arrays;

/**
 * Stand-in for usb-serial-for-android's reader loop (the library is not served by Maven Central).
 * Run it on an executor: it reads from the driver and hands each chunk to the listener until
 * stop() is called or a read fails.
 */
public class SerialInputOutputManager implements Runnable {

    public interface Listener {
        void onNewData(byte[] data);

        void onRunError(Exception e);
    }

    private static final int READ_TIMEOUT_MILLIS = 200;

    private final UsbSerialDriver driver;
    private final Listener listener;
    private volatile boolean running = true;

    public SerialInputOutputManager(UsbSerialDriver driver, Listener listener) {
        this.driver = driver;
        this.listener = listener;
    }

    public void stop() {
        running = false;
    }

    @Override
    public void run() {
        byte[] buffer = new byte[4096];
        try {
            while (running) {
                int read = driver.read(buffer, READ_TIMEOUT_MILLIS);
                if (read > 0 && listener != null) {
                    listener.onNewData(Arrays.copyOf(buffer, read));
                }
            }
        } catch (IOException | RuntimeException e) {
            running = false;
            if (listener != null) {
                listener.onRunError(e);
            }
        }
    }
}
