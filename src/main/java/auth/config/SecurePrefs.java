/*
 * Replaces a plain string preference with its AES/GCM ciphertext, using an Android keystore key
 * whose alias is the preference name. The IV goes into a companion preference, and its presence
 * marks the value as already encrypted. Below API 23 no keystore is used and the value is written
 * back unchanged.
 */
package auth.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import app.util.AppUtils;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;

/**
 * Helper to encrypt preferences
 *
 */
public class SecurePrefs {
    /**
     * Default shared preferences of the given context, used both for the value and its IV entry.
     */
    public SharedPreferences prefs;
    public Context context;

    public SecurePrefs(Context context) {
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
        this.context = context;
    }

    public final void encryptPreference(String key) {
        String ivKey = SecureStorageUtils.getPrefKey(key);
        // The IV entry acts as a done-marker: a second call for the same key returns here without
        // touching the value.
        if (!this.prefs.contains(key) || this.prefs.contains(ivKey)) {
            // key does not exist or has already been encrypted
            return;
        }

        // Android keystore for API >= 23
        KeyGenerator keyGenerator = null;
        if (SecureStorageUtils.supportsKeyStore()) {
            KeyStore keyStore = null;
            try {
                keyStore = KeyStore.getInstance("AndroidKeyStore");
                // AndroidKeyStore needs load(null) before use; only a KeyStoreException aborts,
                // other failures are only printed.
                keyStore.load(null);
            } catch (KeyStoreException e) {
                throw new RuntimeException("Failed to get an instance of KeyStore", e);
            } catch (CertificateException e) {
                e.printStackTrace();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            try {
                keyGenerator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
            } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
                throw new RuntimeException("Failed to get an instance of KeyGenerator", e);
            }

            // The key alias is the preference key itself; GCM requires no padding.
            KeyGenParameterSpec keyGenParameterSpec = new KeyGenParameterSpec.Builder(key,
                            KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .build();
            try {
                keyGenerator.init(keyGenParameterSpec);
            } catch (InvalidAlgorithmParameterException e) {
                e.printStackTrace();
            }
        }

        // A key that exists but holds no string reads as an empty value.
        char[] field = this.prefs.getString(key, "").toCharArray();
        String iv = null;
        String encoded = null;

        if (!SecureStorageUtils.supportsKeyStore()) {
            encoded = new String(field);
        } else {
            Cipher cipher;
            try {
                cipher = Cipher.getInstance("AES/GCM/NoPadding");
                cipher.init(Cipher.ENCRYPT_MODE, keyGenerator.generateKey());
                // The cipher picks a fresh IV during init, which decryption will need; it is
                // stored Base64 encoded.
                iv = Base64.encodeToString(cipher.getIV(), Base64.DEFAULT);

                SharedPreferences.Editor ivEditor = PreferenceManager.getDefaultSharedPreferences(this.context).edit();
                ivEditor.putString(SecureStorageUtils.getPrefKey(key), iv);
                // The IV is committed before the ciphertext is written, so the value cannot end up
                // encrypted without its IV entry.
                ivEditor.commit();
                // Characters are turned into UTF-8 bytes before encryption, then the ciphertext is
                // Base64 encoded for storage as a string.
                encoded = Base64.encodeToString(cipher.doFinal(AppUtils.encodeUtf8(field)), Base64.DEFAULT);
            } catch (Exception e) {
                e.printStackTrace();
                // Removing the IV entry on failure leaves the value in plain form and lets a later
                // call retry.
                this.prefs.edit().remove(ivKey).commit();
                return;
            }
        }

        SharedPreferences.Editor editor = this.prefs.edit();
        // Overwrites the original value in place, under the same preference key.
        editor.putString(key, encoded);
        editor.commit();
    }
}
