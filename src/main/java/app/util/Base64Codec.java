package app.util;

import android.util.Base64;

import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;


/**
 * Base64 for payloads handed to page scripts (one line, no wrapping) and for images and keys the
 * server sends as Base64 text.
 */
public class Base64Codec {

    public static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    /** The content of the file at path, Base64 encoded. */
    public static String encodeFile(String path) throws IOException {
        return encode(Files.toByteArray(new File(path)));
    }

    public static byte[] decode(String text) throws IOException {
        return decode(text, Base64.DEFAULT);
    }

    public static byte[] decode(String text, int flags) throws IOException {
        try {
            return Base64.decode(text, flags);
        } catch (IllegalArgumentException e) {
            throw new IOException("Bad Base64 input", e);
        }
    }

    public static byte[] loadBytes(String text, int flags) throws IOException {
        return decode(text, flags);
    }

    public static byte[] decodeFile(String text, int flags) throws IOException {
        return decode(text, flags);
    }
}
