/*
 * Names the IV preference for a key and reports keystore availability (API 23+).
 */
package auth.config;

import android.os.Build;

public class SecureStorageUtils {
    public static String getPrefKey(String key) {
        return "IVKEY_" + key;
    }

    public static boolean supportsKeyStore() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }
}
