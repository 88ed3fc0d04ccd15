/*
 * Keeps the signed-in user's credentials and account settings in the default SharedPreferences,
 * and mirrors a subset of them to a credentials.plist file in the app's files directory. Password
 * material exists in three forms: pwHash holds the value AppUtils.sha1Hex returns for the
 * password, NetworkAuthPassword holds the password characters themselves, and RSAEncryptedPassword
 * holds the result of AppUtils.rsaEncrypt. When SecureStorageUtils.supportsKeyStore() is true,
 * each form is wrapped with AES/GCM under an AndroidKeyStore key whose alias equals its preference
 * key, and its IV is stored under SecureStorageUtils.getPrefKey of that name. setPasswordChars
 * must run before the first call to encryptedPassword, because that call consumes and wipes the
 * static passwordBuffer. The constructor loads every field from preferences and applies the stored
 * language, and saveCredentials writes them back.
 */
package app.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import de.bralevel.dashface.DashfaceApplication;

import app.ui.OfflineSettings;
import app.ui.PreferenceStore;
import app.util.AppUtils;
import app.net.request.BaseRequest;
import app.net.request.NetworkRequest2;
import login.ServiceListResult;
import view.close.CloseAction;
import auth.config.SecureStorageUtils;

import app.util.JsonUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.util.HashMap;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Preference writes for single keys go through putPreference, inherited from PreferenceStore; bulk
 * writes use SharedPreferences editors directly.
 */
public class CredentialStore extends PreferenceStore {

    /**
     * Context used for every preference lookup, for the files directory in saveCredentials and for
     * the resources in applyLocale.
     */
    public final Context context2;

    /**
     * Returns the AppUtils.rsaEncrypt form of the password, building and storing it on the first
     * call and reading it back afterwards. The first call needs passwordBuffer from
     * setPasswordChars and returns null without it. Both branches return the same string: the
     * first returns it directly, and later calls return it after undoing the AES wrapping. cssn is
     * only used on the first call.
     */
    public String encryptedPassword(String cssn) {
        SharedPreferences settings2 = PreferenceManager.getDefaultSharedPreferences(context2);

        // null here means nothing has been stored yet, or setPasswordChars has removed the key so
        // the value must be rebuilt from a new password.
        String encryptedPasswordHex = settings2.getString("RSAEncryptedPassword", null);
        String rsaEncryptedHex;

        if(encryptedPasswordHex == null) {

            if (passwordBuffer == null) {
                return null;
            }

            // cssn is passed straight through to AppUtils.rsaEncrypt together with the buffered
            // password characters.
            rsaEncryptedHex = AppUtils.rsaEncrypt(passwordBuffer, cssn);

            Context context = context2;
            KeyGenerator keyGen = null;
            // The KeyStore setup only runs when the platform supports it. A KeyStore or
            // KeyGenerator that cannot be obtained throws a RuntimeException, while load and init
            // failures are only printed.
            if (SecureStorageUtils.supportsKeyStore()) {
                KeyStore keyStore = null;
                try {
                    keyStore = KeyStore.getInstance("AndroidKeyStore");
                } catch (KeyStoreException e2) {
                    throw new RuntimeException("Failed to get an instance of KeyStore", e2);
                }

                try {
                    keyStore.load(null);
                } catch (CertificateException e) {
                    e.printStackTrace();
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                String ALIAS = "RSAEncryptedPassword";

                try {
                    keyGen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
                } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
                    throw new RuntimeException("Failed to get an instance of KeyGenerator", e);
                }

                // The alias matches the preference key, so the decrypt branch below finds the key
                // with getEntry under the same name. The spec allows GCM with no padding only,
                // matching the "AES/GCM/NoPadding" cipher.
                KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_ENCRYPT
                        | KeyProperties.PURPOSE_DECRYPT);
                builder.setBlockModes(new String[] { KeyProperties.BLOCK_MODE_GCM });
                builder.setEncryptionPaddings(new String[] { KeyProperties.ENCRYPTION_PADDING_NONE });
                KeyGenParameterSpec keySpec = builder.build();

                try {
                    keyGen.init(keySpec);
                } catch (InvalidAlgorithmParameterException e) {
                    e.printStackTrace();
                }
            }

            char[] rsaEncryptedCharArr;

            // Without KeyStore support the rsaEncrypt string is stored as it is, so the read
            // branch also takes the stored text unchanged.
            if (!SecureStorageUtils.supportsKeyStore()) {
                rsaEncryptedCharArr = rsaEncryptedHex.toCharArray();
            }
            else {

                Cipher c = null;
                try {
                    c = Cipher.getInstance("AES/GCM/NoPadding");
                    // generateKey stores a new key under the alias, and the cipher picks a fresh
                    // random IV. That IV must be saved next to the ciphertext, because decryption
                    // needs both the same key and the same IV.
                    c.init(Cipher.ENCRYPT_MODE, keyGen.generateKey());
                    String iv = Base64.encodeToString(c.getIV(), Base64.DEFAULT);

                    // The IV is committed under the derived preference key before the ciphertext
                    // is produced and stored.
                    String ivKey = SecureStorageUtils.getPrefKey("RSAEncryptedPassword");

                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString(ivKey, iv);
                    editor.commit();
                    // The rsaEncrypt string is turned into UTF-8 bytes, encrypted, and
                    // Base64-encoded so that it can be kept as a preference string.
                    byte[] actuallyEncryptedData = c.doFinal(AppUtils.encodeUtf8(rsaEncryptedHex.toCharArray()));
                    String encryptedPassword = Base64.encodeToString(actuallyEncryptedData, Base64.DEFAULT);
                    rsaEncryptedCharArr = encryptedPassword.toCharArray();
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any failure while encrypting leaves the array null, so the preference below
                    // is written as null and the next call takes this first-call branch again.
                    rsaEncryptedCharArr = null;
                }
            }

            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context2);
            SharedPreferences.Editor editor2 = settings.edit();
            String rsaEncryptedStr = rsaEncryptedCharArr != null ? new String(rsaEncryptedCharArr) : null;
            editor2.putString("RSAEncryptedPassword", rsaEncryptedStr);

            // Removes the older "Password" key, so that only the encrypted form stays in
            // preferences.
            if (settings.contains("Password")) {
                editor2.remove("Password");
            }

            // Overwrites the shared static buffer with '0' characters and drops it. A second
            // first-call pass then finds it null and returns null until setPasswordChars runs
            // again.
            for (int i = 0; i < passwordBuffer.length; i++) {
                passwordBuffer[i] = '0';
            }
            passwordBuffer = null;

            // The commit comes after the wipe, but the stored string was already built from the
            // encrypted data, so the wipe does not affect it.
            editor2.commit();


        }
        else {
            Context context = context2;
            KeyStore keyStore = null;
            // The KeyGenerator set up here is only initialised. Decryption loads the existing key
            // from the loaded keyStore instead.
            if (SecureStorageUtils.supportsKeyStore()) {
                try {
                    keyStore = KeyStore.getInstance("AndroidKeyStore");
                } catch (KeyStoreException e) {
                    throw new RuntimeException("Failed to get an instance of KeyStore", e);
                }

                try {
                    keyStore.load(null);
                } catch (CertificateException e) {
                    e.printStackTrace();
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                KeyGenerator keyGen = null;
                String ALIAS = "RSAEncryptedPassword";

                try {
                    keyGen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
                } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
                    throw new RuntimeException("Failed to get an instance of KeyGenerator", e);
                }

                KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_ENCRYPT
                        | KeyProperties.PURPOSE_DECRYPT);
                builder.setBlockModes(new String[] { KeyProperties.BLOCK_MODE_GCM });
                builder.setEncryptionPaddings(new String[] { KeyProperties.ENCRYPTION_PADDING_NONE });
                KeyGenParameterSpec keySpec = builder.build();

                try {
                    keyGen.init(keySpec);
                } catch (InvalidAlgorithmParameterException e) {
                    e.printStackTrace();
                }
            }
            {
                char[] decodedCharArr  = null;

                // Mirrors the store branch: without KeyStore support the stored text is the
                // rsaEncrypt string itself.
                if (!SecureStorageUtils.supportsKeyStore()) {
                    decodedCharArr  = encryptedPasswordHex.toCharArray();
                }
                else {
                    String key = SecureStorageUtils.getPrefKey("RSAEncryptedPassword");

                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                    byte[] iv;

                    // A missing IV preference yields an empty IV array, and the resulting
                    // exception from the cipher is caught below, so the method returns null.
                    if (prefs.contains(key)) {
                        iv = Base64.decode(prefs.getString(key, ""), Base64.DEFAULT);
                    }
                    else {
                        iv = new byte[0];
                    }

                    // The stored value is Base64 text of the GCM output, which includes the
                    // authentication tag.
                    byte[] encrData = Base64.decode(encryptedPasswordHex, Base64.DEFAULT);
                    final Cipher c;
                    try {
                        c = Cipher.getInstance("AES/GCM/NoPadding");

                        // 128 is the GCM tag length in bits.
                        final GCMParameterSpec spec = new GCMParameterSpec(128, iv);
                        // Reads the key generated under the "RSAEncryptedPassword" alias when the
                        // value was stored. A missing entry makes the cast target null, and the
                        // resulting exception is caught below.
                        KeyStore.SecretKeyEntry secretKeyEntry = (KeyStore.SecretKeyEntry) keyStore.getEntry("RSAEncryptedPassword", null);
                        SecretKey secretKey = secretKeyEntry.getSecretKey();

                        c.init(Cipher.DECRYPT_MODE, secretKey, spec);
                        // doFinal verifies the GCM tag, so a wrong key, IV or altered ciphertext
                        // throws here and leaves decodedCharArr null.
                        byte[] mResults = c.doFinal(encrData);
                        char[] tmpCharArr = AppUtils.decodeUtf8(mResults);

                        decodedCharArr = tmpCharArr;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // null here means decryption failed, and that null is what the method returns.
                String decodedStr = decodedCharArr != null ? new String(decodedCharArr) : null;
                rsaEncryptedHex = decodedStr;
            }

        }
        return rsaEncryptedHex;
    }



    /**
     * Returns the plain password characters stored by setPasswordChars under
     * "NetworkAuthPassword", or null when none are stored or decryption fails. The decrypt steps
     * mirror those in encryptedPassword, with this alias and its own IV key.
     */
    public String getNetworkAuthPassword() {
        String retValue;
        SharedPreferences settings2 = PreferenceManager.getDefaultSharedPreferences(context2);

        String encryptedPasswordHex = settings2.getString("NetworkAuthPassword", null);

        // Nothing is stored until setPasswordChars has run at least once.
        if(encryptedPasswordHex == null) {
            return null;
        }
        else {
            Context context = context2;
            KeyStore keyStore = null;
            if (SecureStorageUtils.supportsKeyStore()) {
                try {
                    keyStore = KeyStore.getInstance("AndroidKeyStore");
                } catch (KeyStoreException e) {
                    throw new RuntimeException("Failed to get an instance of KeyStore", e);
                }

                try {
                    keyStore.load(null);
                } catch (CertificateException e) {
                    e.printStackTrace();
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                KeyGenerator keyGen = null;
                String ALIAS = "NetworkAuthPassword";

                try {
                    keyGen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
                } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
                    throw new RuntimeException("Failed to get an instance of KeyGenerator", e);
                }

                KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_ENCRYPT
                        | KeyProperties.PURPOSE_DECRYPT);
                builder.setBlockModes(new String[] { KeyProperties.BLOCK_MODE_GCM });
                builder.setEncryptionPaddings(new String[] { KeyProperties.ENCRYPTION_PADDING_NONE });
                KeyGenParameterSpec keySpec = builder.build();

                try {
                    keyGen.init(keySpec);
                } catch (InvalidAlgorithmParameterException e) {
                    e.printStackTrace();
                }
            }
            {
                char[] decodedCharArr  = null;

                // Without KeyStore support the password is stored and returned as plain text.
                if (!SecureStorageUtils.supportsKeyStore()) {
                    decodedCharArr  = encryptedPasswordHex.toCharArray();
                }
                else {
                    // The IV was saved under this derived key by the encrypting half of
                    // setPasswordChars.
                    String key = SecureStorageUtils.getPrefKey("NetworkAuthPassword");

                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                    byte[] iv;

                    if (prefs.contains(key)) {
                        iv = Base64.decode(prefs.getString(key, ""), Base64.DEFAULT);
                    }
                    else {
                        iv = new byte[0];
                    }

                    byte[] encrData = Base64.decode(encryptedPasswordHex, Base64.DEFAULT);
                    final Cipher c;
                    try {
                        c = Cipher.getInstance("AES/GCM/NoPadding");

                        // Same 128-bit tag length as in the other decrypt paths, and the key is
                        // read from the "NetworkAuthPassword" alias.
                        final GCMParameterSpec spec = new GCMParameterSpec(128, iv);
                        KeyStore.SecretKeyEntry secretKeyEntry = (KeyStore.SecretKeyEntry) keyStore.getEntry("NetworkAuthPassword", null);
                        SecretKey secretKey = secretKeyEntry.getSecretKey();

                        c.init(Cipher.DECRYPT_MODE, secretKey, spec);
                        byte[] mResults = c.doFinal(encrData);
                        char[] tmpCharArr = AppUtils.decodeUtf8(mResults);

                        decodedCharArr = tmpCharArr;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // decodedCharArr stays null when any step in the try block throws, so the caller
                // gets null.
                String decodedStr = decodedCharArr != null ? new String(decodedCharArr) : null;
                return decodedStr;
            }

        }
    }



    /**
     * Static, so every instance shares it. It holds a copy of the password from setPasswordChars
     * until the first-call branch of encryptedPassword zeroes and clears it.
     */
    public static char[] passwordBuffer;
    /**
     * Written to preferences by saveCredentials and sent to scripts by toScriptConfig.
     */
    public boolean deleteOfflineCache;

    /**
     * Loaded from "ConnectionAttemptDelay", defaulting to 10_000 in the constructor, and written
     * back by saveCredentials.
     */
    public int connectionAttemptDelay;

    /**
     * saveCredentials turns null into "" before writing this, and downloadLogo fetches from it
     * only when it is non-empty.
     */
    public String clientLogoUrl;

    /**
     * Returns the decrypted pwHash value, "" when pwHash is null or empty, and null when
     * decryption or decoding fails. It reads the field, not preferences, so it sees the value set
     * by the constructor or by setPassword.
     */
    public String getPassword() {char[] decodedCharArr;

        Context context = context2;
        KeyStore keyStore = null;
        if (SecureStorageUtils.supportsKeyStore()) {
            try {
                keyStore = KeyStore.getInstance("AndroidKeyStore");
            } catch (KeyStoreException e) {
                throw new RuntimeException("Failed to get an instance of KeyStore", e);
            }

            try {
                keyStore.load(null);
            } catch (CertificateException e) {
                e.printStackTrace();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            KeyGenerator keyGen = null;
            String ALIAS = "pwHash";

            try {
                keyGen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
                throw new RuntimeException("Failed to get an instance of KeyGenerator", e);
            }

            KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_ENCRYPT
                    | KeyProperties.PURPOSE_DECRYPT);
            builder.setBlockModes(new String[] { KeyProperties.BLOCK_MODE_GCM });
            builder.setEncryptionPaddings(new String[] { KeyProperties.ENCRYPTION_PADDING_NONE });
            KeyGenParameterSpec keySpec = builder.build();

            try {
                keyGen.init(keySpec);
            } catch (InvalidAlgorithmParameterException e) {
                e.printStackTrace();
            }
        }
        // pwHash holds the Base64 ciphertext written by setPassword, or the plain value when the
        // KeyStore is unsupported.
        String dirtyPassword = this.pwHash;

        // A null or empty hash counts as "no password" and falls through to return "" instead of
        // trying to decrypt.
        if (dirtyPassword != null && !dirtyPassword.equals("")) {
            try {
                if (!SecureStorageUtils.supportsKeyStore()) {
                    decodedCharArr = dirtyPassword.toCharArray();
                }
                else {
                    // IV key paired with the "pwHash" alias, written by setPassword.
                    String key = SecureStorageUtils.getPrefKey("pwHash");

                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                    byte[] iv;

                    if (prefs.contains(key)) {
                        iv = Base64.decode(prefs.getString(key, ""), Base64.DEFAULT);
                    }
                    else {
                        iv = new byte[0];
                    }

                    // A value that is not valid Base64 throws here, and the outer catch returns
                    // null.
                    byte[] encrData = Base64.decode(dirtyPassword, Base64.DEFAULT);
                    final Cipher c;
                    try {
                        c = Cipher.getInstance("AES/GCM/NoPadding");

                        final GCMParameterSpec spec = new GCMParameterSpec(128, iv);
                        KeyStore.SecretKeyEntry secretKeyEntry = (KeyStore.SecretKeyEntry) keyStore.getEntry("pwHash", null);
                        SecretKey secretKey = secretKeyEntry.getSecretKey();

                        c.init(Cipher.DECRYPT_MODE, secretKey, spec);
                        byte[] mResults = c.doFinal(encrData);
                        char[] tmpCharArr = AppUtils.decodeUtf8(mResults);

                        decodedCharArr = tmpCharArr;
                    } catch (Exception e) {
                        e.printStackTrace();
                        // On failure the array is null, so new String below throws and the outer
                        // catch turns that into a null result.
                        decodedCharArr = null;
                    }
                }
                String decodedStr = new String(decodedCharArr);
                return decodedStr;
            } catch (Exception localException2) {
                localException2.printStackTrace();
                return null;
            }
        }
        // Empty string, not null, distinguishes "no password set" from a decryption failure.
        return "";
    }

    /**
     * Save the Password
     * @param password the new password
     */
    public void setPassword(String password) {

        // Encrypts the given string under the "pwHash" alias when the KeyStore is supported, then
        // stores it both in the pwHash field and, through putPreference, under the "pwHash" key. A
        // null password throws at toCharArray.
        Context context = context2;
        KeyStore keyStore = null;
        KeyGenerator keyGen = null;
        if (SecureStorageUtils.supportsKeyStore()) {
            try {
                keyStore = KeyStore.getInstance("AndroidKeyStore");
            } catch (KeyStoreException e) {
                throw new RuntimeException("Failed to get an instance of KeyStore", e);
            }

            try {
                keyStore.load(null);
            } catch (CertificateException e) {
                e.printStackTrace();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            String ALIAS = "pwHash";

            try {
                keyGen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
                throw new RuntimeException("Failed to get an instance of KeyGenerator", e);
            }

            KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_ENCRYPT
                    | KeyProperties.PURPOSE_DECRYPT);
            builder.setBlockModes(new String[] { KeyProperties.BLOCK_MODE_GCM });
            builder.setEncryptionPaddings(new String[] { KeyProperties.ENCRYPTION_PADDING_NONE });
            KeyGenParameterSpec keySpec = builder.build();

            try {
                keyGen.init(keySpec);
            } catch (InvalidAlgorithmParameterException e) {
                e.printStackTrace();
            }
        }

        String dirtyPassword = password;
        String encryptedPassword;
        char[] dirtyPasswordCharArr = dirtyPassword.toCharArray();

        // Without KeyStore support the string is stored unchanged, so getPassword returns it as it
        // was given.
        if (!SecureStorageUtils.supportsKeyStore()) {
            String tmpString = new String(dirtyPasswordCharArr);
            encryptedPassword = tmpString;
        }
        else {
            Cipher c = null;
            try {
                c = Cipher.getInstance("AES/GCM/NoPadding");
                // A fresh key replaces whatever was under "pwHash", so the earlier ciphertext can
                // no longer be decrypted; the new IV must be committed before pwHash is replaced.
                c.init(Cipher.ENCRYPT_MODE, keyGen.generateKey());
                String iv = Base64.encodeToString(c.getIV(), Base64.DEFAULT);

                String ivKey = SecureStorageUtils.getPrefKey("pwHash");

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(ivKey, iv);
                editor.commit();
                byte[] actuallyEncryptedData = c.doFinal(AppUtils.encodeUtf8(dirtyPasswordCharArr));
                String tmpString = Base64.encodeToString(actuallyEncryptedData, Base64.DEFAULT);
                encryptedPassword = tmpString;
            } catch (Exception e) {
                e.printStackTrace();
                // A failed encryption stores null in both the field and the preference, after
                // which getPassword returns "".
                encryptedPassword = null;
            }
        }

        this.pwHash = encryptedPassword;
        putPreference("pwHash", (Object) encryptedPassword);
    }

    public String clientName;
    /**
     * Holds the stored form, encrypted or plain, and never the value getPassword returns.
     * saveCredentials turns null into "" before writing it to the plist.
     */
    public String pwHash;
    public String serviceUrl;
    public String configVersion;
    public String serviceVersion;
    public String groupId;
    public String clientId;
    public String userId;
    public String userReferenceId;
    public String groupReferenceId;
    public String clientReferenceId;
    /**
     * Constructor default is 5 when no "ConnectionAttempts" preference exists.
     */
    public int connectionAttempts;

    public String defaultLanguage;

    public boolean clientLoggingEnabled;

    public boolean noDownloadAfterUploadErrors;

    public String userName;
    /**
     * These initial values are replaced in the constructor by the stored booleans, which default
     * to false when absent.
     */
    public boolean hasLicense = true;
    public boolean isValid = true;

    /**
     * lastChange and lastChangeOffline are read from and written to preferences as ints,
     * defaulting to 0.
     */
    public int lastChange = 0;
    public int lastChangeOffline;
    public boolean hasChanges;
    public enum LicenseState {
        UNKNOWN,
        DEMO,
        UNCHANGED,
        CHANGED
    }

    public int settingsControllerIndex;

    /**
     * Loads every persisted field from the default preferences, using the defaults given here for
     * missing keys, and then applies the stored language. Note the mixed key spellings such as
     * "DefaultLanguage" and "ConnectionAttempts", which saveCredentials must write back under
     * exactly the same names.
     */
    public CredentialStore(Context context2) {

        super(context2);

        this.context2 = context2;

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context2);
        this.userName = settings.getString("userName",null);
        this.pwHash = settings.getString("pwHash", null);
        this.serviceUrl = settings.getString("serviceUrl", null);
        this.serviceVersion = settings.getString("serviceVersion","");
        this.configVersion = settings.getString("configVersion", "");
        this.clientName = settings.getString("clientName", null);
        this.isValid = settings.getBoolean("isValid", false);
        this.hasLicense = settings.getBoolean("hasLicense",false);
        this.groupId = settings.getString("groupId", null);
        this.clientId = settings.getString("clientId", "");
        this.userId = settings.getString("userId", null);
        this.lastChange = settings.getInt("lastChange", 0);
        this.lastChangeOffline = settings.getInt("lastChangeOffline", 0);
        this.settingsControllerIndex = settings.getInt("settingsControllerIndex", 0);
        this.defaultLanguage = settings.getString("DefaultLanguage", null);
        this.userReferenceId = settings.getString("userReferenceId", "");
        this.groupReferenceId = settings.getString("groupReferenceId", "");
        this.clientReferenceId = settings.getString("clientReferenceId", "");
        this.noDownloadAfterUploadErrors = settings.getBoolean("NoDownloadAfterUploadErrors", false);
        this.clientLoggingEnabled = settings.getBoolean("ClientLoggingEnabled", false);
        this.connectionAttempts = settings.getInt("ConnectionAttempts", 5);
        this.connectionAttemptDelay = settings.getInt("ConnectionAttemptDelay", 10_000);
        this.automaticSyncOnLogon = settings.getBoolean("AutomaticSyncOnLogon", false);
        // The enum is stored by ordinal. Reordering CloseAction constants changes what saved
        // values mean, and a stored index beyond the constant count throws
        // ArrayIndexOutOfBoundsException.
        this.closeViewAction = CloseAction.values()[settings.getInt("CloseViewAction", 0)];
        this.pushNotificationsEnabled = settings.getBoolean("PushNotificationsEnabled", false);
        this.instantUploadEnabled = settings.getBoolean("InstantUploadEnabled", false);

        // Runs last so that defaultLanguage is already loaded when the locale is chosen.
        applyLocale();
    }

    /**
     * Sets a new password from raw characters. It keeps a copy in passwordBuffer, stores the
     * encrypted sha1Hex form as pwHash, clears RSAEncryptedPassword so encryptedPassword rebuilds
     * it, stores the plain characters encrypted under NetworkAuthPassword, and finally calls
     * saveCredentials.
     */
    public void setPasswordChars(char[] chars) {

        // An element-by-element copy, so that later changes to the caller's array do not reach the
        // buffer.
        passwordBuffer = new char[chars.length];
        for (int i = 0; i < passwordBuffer.length; i++) {
            passwordBuffer[i] = chars[i];
        }

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context2);
        SharedPreferences.Editor editor = settings.edit();

        // An empty password stores "" as pwHash without encryption, and getPassword then reports
        // "" as "no password".
        if (chars.length > 0) {

            // A clone goes to sha1Hex, so anything that call does to its argument cannot change
            // passwordBuffer.
            String pwdHash = AppUtils.sha1Hex(passwordBuffer.clone());

            // setPassword already writes the encrypted pwHash through putPreference; the editor
            // below writes the same field value again.
            setPassword(pwdHash);

            OfflineSettings settingsOffline = new OfflineSettings(context2);
            //Password speichern.
            editor.putString("pwHash", this.pwHash);
            // Removing the old RSA form forces the next encryptedPassword call to rebuild it from
            // the new passwordBuffer.
            if (settings.contains("RSAEncryptedPassword")) {
                editor.remove("RSAEncryptedPassword");
            }
        }
        else {
            this.pwHash = "";
            editor.putString("pwHash",this.pwHash);
            if (settings.contains("RSAEncryptedPassword")) {
                editor.remove("RSAEncryptedPassword");
            }
        }

        editor.commit();

        // A second clone, taken after the commit, provides the characters stored under
        // NetworkAuthPassword, including the empty case.
        char[] pwdToStore = passwordBuffer.clone();


        Context context = context2;
        KeyGenerator keyGen = null;
        if (SecureStorageUtils.supportsKeyStore()) {
            KeyStore keyStore = null;
            try {
                keyStore = KeyStore.getInstance("AndroidKeyStore");
            } catch (KeyStoreException e2) {
                throw new RuntimeException("Failed to get an instance of KeyStore", e2);
            }

            try {
                keyStore.load(null);
            } catch (CertificateException e) {
                e.printStackTrace();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Alias for the key that wraps the plain password, read back by
            // getNetworkAuthPassword.
            String ALIAS = "NetworkAuthPassword";

            try {
                keyGen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
                throw new RuntimeException("Failed to get an instance of KeyGenerator", e);
            }

            KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_ENCRYPT
                    | KeyProperties.PURPOSE_DECRYPT);
            builder.setBlockModes(new String[] { KeyProperties.BLOCK_MODE_GCM });
            builder.setEncryptionPaddings(new String[] { KeyProperties.ENCRYPTION_PADDING_NONE });
            KeyGenParameterSpec keySpec = builder.build();

            try {
                keyGen.init(keySpec);
            } catch (InvalidAlgorithmParameterException e) {
                e.printStackTrace();
            }
        }

        char[] rsaEncryptedCharArr;
        if (!SecureStorageUtils.supportsKeyStore()) {
            // Without KeyStore support the plain password characters are stored as they are.
            rsaEncryptedCharArr = pwdToStore;
        }
        else {
            Cipher c = null;
            try {
                c = Cipher.getInstance("AES/GCM/NoPadding");
                c.init(Cipher.ENCRYPT_MODE, keyGen.generateKey());
                String iv = Base64.encodeToString(c.getIV(), Base64.DEFAULT);

                String ivKey = SecureStorageUtils.getPrefKey("NetworkAuthPassword");

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                SharedPreferences.Editor editor2 = prefs.edit();
                // The IV must be committed before NetworkAuthPassword is replaced, because
                // decryption pairs the two values.
                editor2.putString(ivKey, iv);
                editor2.commit();
                byte[] actuallyEncryptedData = c.doFinal(AppUtils.encodeUtf8(pwdToStore));
                String encryptedPassword = Base64.encodeToString(actuallyEncryptedData, Base64.DEFAULT);
                rsaEncryptedCharArr = encryptedPassword.toCharArray();
            } catch (Exception e) {
                e.printStackTrace();
                rsaEncryptedCharArr = null;
            }
        }

        SharedPreferences settings3 = PreferenceManager.getDefaultSharedPreferences(context2);
        SharedPreferences.Editor editor3 = settings3.edit();
        String decodedStr = rsaEncryptedCharArr != null ? new String(rsaEncryptedCharArr) : null;
        // Written with a separate editor after the pwHash commit. A null value here comes from a
        // failed encryption.
        editor3.putString("NetworkAuthPassword", decodedStr);

        editor3.commit();

        // Save Credential.
        saveCredentials();
    }

    /**
     * Takes the service URL and client name from the first entry of the result and reports whether
     * either one changed. An empty entries list throws IndexOutOfBoundsException.
     */
    public boolean applyLoginResult(ServiceListResult serviceListResult) {

        boolean hasChanged = setServiceUrl(serviceListResult.entries.get(0).serviceUrl);

        // The non-short-circuit |= makes sure setClientName runs, and stores its value, even when
        // the URL already changed.
        hasChanged |= setClientName(serviceListResult.entries.get(0).client);

        return hasChanged;
    }

    /**
     * Builds a script statement that assigns an object literal with the user and group identifiers
     * to $.user. String fields are quoted and escaped, and the index and flag are inserted as a
     * number and a boolean. A null string field is formatted by %s as the text null inside quotes.
     */
    public String toScriptConfig() {
        String jsonStr = String.format("$.user ={" +
                "    userName : \"%s\"," +
                "    userId : \"%s\"," +
                "    groupId : \"%s\"," +
                "    clientId : \"%s\"," +
                "    userReferenceId : \"%s\"," +
                "    groupReferenceId : \"%s\"," +
                "    clientReferenceId : \"%s\"," +
                "    settingsControllerIndex : %d," +
                "    deleteOfflineCache : %b" +
                "};", escapeScript(this.userName),
                escapeScript(this.userId),
                escapeScript(this.groupId),
                escapeScript(this.clientId),
                escapeScript(this.userReferenceId),
                escapeScript(this.groupReferenceId),
                escapeScript(this.clientReferenceId),
                this.settingsControllerIndex,
                this.deleteOfflineCache);

        return jsonStr;
    }

    private static String escapeScript(String value) {
        if (value == null) {
            return null;
        }
        // Backslashes are doubled before quotes are escaped. For a"b the result is a\"b. In the
        // other order the backslash added for the quote would be doubled again, giving a\\"b,
        // which ends the string early.
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    public boolean setClientName(String clientName) {
        // The comparison runs before the field is overwritten. A null argument throws a
        // NullPointerException here, before anything is stored.
        boolean hasChanged = !clientName.equals(this.clientName);

        putPreference("clientName", (Object) clientName);
        this.clientName = clientName;

        return hasChanged;
    }

    public String getServiceUrl() {
        // Turns null and a lone "/" into "" in the field itself, so setServiceUrl("/") and
        // setServiceUrl("") both make this method return "".
        if(serviceUrl == null || serviceUrl.equals("/")) {
            serviceUrl = "";
        }

        return this.serviceUrl.trim();
    }

    /**
     * Setze die URL für den Service / Webservice.
     * @param serviceUrl neue Url als string
     * @return true wenn die URL geändert wurde
     */
    public boolean setServiceUrl(String serviceUrl) {
        String oldServiceUrl = this.serviceUrl;
        // The value is trimmed and ends with a slash, so " abc " becomes "abc/" and "abc/" stays
        // unchanged. A null argument throws before the field changes.
        this.serviceUrl = (serviceUrl).trim();

        if (!this.serviceUrl.endsWith("/")) {
            this.serviceUrl += "/";
        }
        // Compared after normalizing, so "abc" and "abc/" count as the same URL when "abc/" was
        // stored before.
        boolean hasChanged = !this.serviceUrl.equals(oldServiceUrl);

        putPreference("serviceUrl", (Object) this.serviceUrl);

        return hasChanged;
    }

    /**
     * Writes the settings fields to preferences in one commit, then writes userName, pwHash,
     * clientName, serviceUrl, serviceVersion, clientLogoUrl, clientId and DefaultLanguage to
     * credentials.plist. userName, pwHash, serviceUrl and clientName are not in the editor here;
     * their setters write them through putPreference.
     */
    public void saveCredentials() {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context2).edit();
        editor.putBoolean("isValid", this.isValid);
        editor.putBoolean("hasLicense", this.hasLicense);
        editor.putString("groupId", this.groupId);
        editor.putString("clientId", this.clientId);
        editor.putString("userId", this.userId);
        editor.putString("userReferenceId", this.userReferenceId);
        editor.putString("groupReferenceId", this.groupReferenceId);
        editor.putString("clientReferenceId", this.clientReferenceId);
        editor.putInt("lastChange", this.lastChange);
        editor.putInt("lastChangeOffline", this.lastChangeOffline);
        editor.putInt("settingsControllerIndex", this.settingsControllerIndex);
        editor.putBoolean("deleteOfflineCache", this.deleteOfflineCache);
        // clientLogoUrl, defaultLanguage, pwHash and clientName are turned into "" in the fields
        // themselves, so after this call they are never null.
        if (this.clientLogoUrl == null) {
            this.clientLogoUrl = "";
        }
        editor.putString("clientLogoUrl", this.clientLogoUrl);
        if (this.defaultLanguage == null) {
            this.defaultLanguage = "";
        }
        editor.putString("DefaultLanguage", this.defaultLanguage);
        editor.putString("serviceVersion", this.serviceVersion);
        editor.putString("configVersion", this.configVersion);
        editor.putBoolean("NoDownloadAfterUploadErrors", this.noDownloadAfterUploadErrors);
        editor.putBoolean("ClientLoggingEnabled", this.clientLoggingEnabled);
        editor.putInt("ConnectionAttempts", connectionAttempts);
        editor.putInt("ConnectionAttemptDelay", this.connectionAttemptDelay);
        editor.putBoolean("AutomaticSyncOnLogon", automaticSyncOnLogon);
        // Saved by ordinal, matching the index lookup in the constructor.
        editor.putInt("CloseViewAction", this.closeViewAction.ordinal());
        editor.putBoolean("PushNotificationsEnabled", pushNotificationsEnabled);
        editor.putBoolean("InstantUploadEnabled", this.instantUploadEnabled);

        editor.commit();

        HashMap<Object,Object> dict = new HashMap<>();

        dict.put("userName", this.userName);

        if (this.pwHash == null) {
            this.pwHash = "";
        }

        dict.put("pwHash",this.pwHash);

        if (this.clientName == null) {
            this.clientName = "";
        }

        dict.put("clientName",this.clientName);

        dict.put("serviceUrl",this.serviceUrl);

        dict.put("serviceVersion",this.serviceVersion);

        dict.put("clientLogoUrl",this.clientLogoUrl);

        dict.put("clientId", this.clientId);

        dict.put("DefaultLanguage", this.defaultLanguage);

        try {
            // A failure writing the plist is only printed; the preferences committed above stay in
            // place.
            JsonUtil.write(dict, context2.getFilesDir() + File.separator + "credentials.plist");
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Compares before overwriting and stores the name through putPreference. A null username
     * throws before anything changes.
     */
    public boolean setUserName(String username) {
        boolean hasChanged = !username.equals(this.userName);

        this.userName = username;
        putPreference("userName", (Object) username);
        return hasChanged;
    }

    public boolean automaticSyncOnLogon;
    public CloseAction closeViewAction;
    public boolean pushNotificationsEnabled;
    public boolean instantUploadEnabled;

    /**
     * Downloads the client logo with a GET request to clientLogoUrl, saves the response body to
     * the private file logoName, and returns the image decoded from the file at cacheDirPath. It
     * returns null when there is no URL, the request throws, or nothing decodes.
     */
    public final Drawable downloadLogo(String cacheDirPath, String logoName) {
        Resources res = DashfaceApplication.instance.getResources();
        Drawable logoDrawable = null;

        if(this.clientLogoUrl != null && !this.clientLogoUrl.isEmpty()) {
            NetworkRequest2 req = new NetworkRequest2(NetworkRequest2.HttpMethod.GET, this.clientLogoUrl);
            try {
                // Any exception from the request ends the method with null, and nothing is
                // written.
                req.execute((BaseRequest) null);
            } catch (Exception e) {
                return null;
            }

            if (req.body != null) {

                try {
                    // MODE_PRIVATE replaces any existing file with that name. Write and close
                    // errors are printed, and decoding still goes ahead.
                    FileOutputStream fos = DashfaceApplication.instance.openFileOutput(
                            logoName, Context.MODE_PRIVATE);
                    try {
                        fos.write(req.body);
                    } finally {
                        fos.close();
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // A 16 KB scratch buffer is given to the decoder.
                final BitmapFactory.Options options = new BitmapFactory.Options();
                options.inTempStorage = new byte[16 * 1024];
                options.inPurgeable = true;
                // decodeFile returns null when the file is missing or is not an image, and the
                // check below catches that case.
                Bitmap logo = BitmapFactory.decodeFile(cacheDirPath, options);
                logoDrawable = new BitmapDrawable(res, logo);
            }
        }

        // The cast is valid because only a BitmapDrawable is ever assigned, and a drawable without
        // a bitmap is reported as null.
        if (logoDrawable == null || ((BitmapDrawable) logoDrawable).getBitmap() == null) {
            logoDrawable = null;
        }

        return logoDrawable;
    }

    /**
     * Chooses the locale, sets it as the JVM default, and applies it to context2's resources,
     * keeping the system font scale.
     */
    public void applyLocale() {
        Configuration config;
        // null, "", " " and "  " all count as "no language set" and fall back to
        // AppUtils.getAppLocale(). Any other value, such as "de", is used directly as the language
        // code.
        if(this.defaultLanguage == null || this.defaultLanguage.equals("") || this.defaultLanguage.equals(" ") || this.defaultLanguage.equals("  ")) {
            Locale loc = AppUtils.getAppLocale();
            Locale.setDefault(loc);
            config = new Configuration();
            config.locale = loc;

            try {
                // The system font scale is copied into the new Configuration so that the update
                // does not reset it. If the setting is missing, the Configuration's own default
                // stays.
                config.fontScale = Settings.System.getFloat(context2.getContentResolver(), Settings.System.FONT_SCALE);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
        }
        else {
            Locale loc = new Locale(this.defaultLanguage);
            Locale.setDefault(loc);
            config = new Configuration();
            config.locale = loc;

            try {
                config.fontScale = Settings.System.getFloat(context2.getContentResolver(), Settings.System.FONT_SCALE);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
        }

        // Passing null display metrics leaves the current metrics unchanged and changes only the
        // locale and font scale.
        context2.getResources().updateConfiguration(config, null);
    }
}
