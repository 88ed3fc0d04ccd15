package com.hoho.android.usbserial.util;

/**
 * Stand-in for usb-serial-for-android's hex helper (the library is not served by Maven Central).
 */
public class HexDump {

    public static String toHexString(short value) {
        return String.format("%04X", value & 0xFFFF);
    }

    /** "0d0A" gives {0x0d, 0x0a}; the text must have an even number of hex digits. */
    public static byte[] hexStringToByteArray(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
