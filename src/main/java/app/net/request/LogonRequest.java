/*
 * Logs the user on and copies the server's logon reply into the repository's config. sendLogon
 * builds the parameters: a password hash for classic or unset authentication, or a password
 * encrypted with a public key for AD and ADFS. It then posts with a 90-second timeout.
 * handleResponse reads each known key from LogonResult and fills defaults for several missing
 * ones. It may start a logo download, then applies the locale and settings and keeps any pending
 * offline update statements in UpdateBatch. It returns false only when the reply is present and
 * the config ends up valid; otherwise it records a logon-failed exception and returns true.
 */
package app.net.request;

import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;

import de.bralevel.dashface.DashfaceApplication;
import de.infonova.ifas.R;

import app.model.DataRepository;
import app.model.CredentialStore;
import app.settings.SettingsConfiguration;
import app.backup.database.UpdateBatch;
import app.offline.files.FileLinkResolver;
import app.util.AppUtils;
import view.close.CloseAction;
import auth.config.AuthMethod;
import auth.config.HandshakeSettings;

import java.io.File;
import java.util.List;
import java.util.Map;

public class LogonRequest extends BaseRequest {
    /**
     * When true, sendLogon leaves configVersion out of the parameters.
     */
    public boolean withoutConfigVersion;
    public HandshakeSettings handshakeSettings;

    /**
     * A null HandshakeSettings is treated as classic authentication when sending.
     */
    public LogonRequest(DataRepository repository, HandshakeSettings loginMethod, boolean withoutConfigVersion) {
        super(repository);

        this.handshakeSettings = loginMethod;
        this.withoutConfigVersion = withoutConfigVersion;
    }

    @Override
    public boolean handleResponse(Map<String, Object> data) {
        Map<String, Object> logonValues = (Map<String, Object>) data.get("LogonResult");

        if (logonValues != null) {
            // set values
            CredentialStore config = this.app.config;

            // A key missing from the reply leaves the earlier config value unchanged. The
            // reference ids, config version and default language below are the exception: they
            // fall back to an empty string.
            Object isValid = logonValues.get("Valid");
            if (isValid != null) {
                config.isValid = (Boolean) isValid;
            }

            Object idx = logonValues.get("SettingsControllerIndex");
            if (idx != null) {
                config.settingsControllerIndex = ((Number) idx).intValue();
            }

            Object delOfflCache = logonValues.get("DeleteOfflineCache");
            if (delOfflCache != null) {
                config.deleteOfflineCache = (Boolean) delOfflCache;
            }

            Object licence = logonValues.get("LicenseStatus");
            if (licence != null) {
                // Only the values 2 and 4 set hasLicense. equals compares against a boxed Integer,
                // so the parsed value must be an Integer to match.
                config.hasLicense = licence.equals(2) || licence.equals(4);
            }

            Object groupId = logonValues.get("GroupId");
            if (groupId != null) {
                config.groupId = (String) groupId;
            }

            Object userId = logonValues.get("Id");
            if (userId != null) {
                config.userId = (String) userId;
            }

            Object clientId = logonValues.get("ClientId");
            if (clientId != null) {
                config.clientId = (String) clientId;
            }

            Object userReferenceId = logonValues.get("UserReferenceId");
            if (userReferenceId != null) {
                config.userReferenceId = (String) userReferenceId;
            }
            else
            {
            	 config.userReferenceId = "";
            }

            Object groupReferenceId = logonValues.get("GroupReferenceId");
            if (groupReferenceId != null) {
                config.groupReferenceId = (String) groupReferenceId;
            }
            else
            {
            	config.groupReferenceId = "";
            }

            Object clientReferenceId = logonValues.get("ClientReferenceId");
            if (clientReferenceId != null) {
                config.clientReferenceId = (String) clientReferenceId;
            }
            else
            {
            	config.clientReferenceId = "";
            }

            Object serviceVersion = logonValues.get("ServiceVersion");
            if (serviceVersion != null) {
                config.serviceVersion = (String) serviceVersion;
            }

            Object configVersion = logonValues.get("ConfigVersion");
            if (configVersion != null) {
                config.configVersion = (String) configVersion;
            }
            else
            {
            	config.configVersion = "";
            }

            Object logoUrl = logonValues.get("LogoUrl");
            if (logoUrl != null) {
                config.clientLogoUrl = (String) logoUrl;
            }

            Object defaultLanguage = logonValues.get("DefaultLanguage");
            if (defaultLanguage != null) {
                config.defaultLanguage = (String) defaultLanguage;
            }
            else
            {
            	config.defaultLanguage = "";
            }

            Object noDownloadAfterUploadErrors = logonValues.get("NoDownloadAfterUploadErrors");
            if (noDownloadAfterUploadErrors != null) {
                config.noDownloadAfterUploadErrors = (Boolean) noDownloadAfterUploadErrors;
            }

            Object clientLoggingEnabled = logonValues.get("ClientLoggingEnabled");

            // Missing flags such as ClientLoggingEnabled, AutomaticSyncOnLogon,
            // PushNotificationsEnabled and InstantUploadEnabled become false instead of keeping an
            // old value.
            config.clientLoggingEnabled = (clientLoggingEnabled != null && (Boolean) clientLoggingEnabled);

            Object connectionAttempts = logonValues.get("ConnectionAttempts");
            // When these keys are missing, 5 attempts and a delay of 10000 overwrite any earlier
            // value.
            config.connectionAttempts = (connectionAttempts != null ? ((Number) connectionAttempts).intValue() : 5);

            Object connectionAttemptDelay = logonValues.get("ConnectionAttemptDelay");
            config.connectionAttemptDelay = (connectionAttemptDelay != null ? ((Number) connectionAttemptDelay).intValue() : 10000);


            // check logo
            if (config.clientLogoUrl != null) {

                // The stored clientLogoUrl preference is compared with the new URL. A download
                // starts only when the two differ, the URL carries no file tag and the device is a
                // tablet.
                String hash = PreferenceManager.getDefaultSharedPreferences(config.context2).getString("clientLogoUrl", "");

                if (!config.clientLogoUrl.equals(hash) && !FileLinkResolver.containsFileTag(config.clientLogoUrl)) {
                    // For example, client id "c1" gives logo_c1.png in the app's files directory.
                    String logoFileName = String.format("logo_%s.png", config.clientId);
                    String logoPath = String.format("%s%s%s", DashfaceApplication.instance.getFilesDir(), File.separator, logoFileName);

                    if (DashfaceApplication.instance.deviceType == DashfaceApplication.DeviceType.TABLET) {
                        // load logo here!
                        config.downloadLogo(logoPath, logoFileName);
                    }
                }
            }

            Object hasAnyChanges = logonValues.get("LastChange");
            if (hasAnyChanges != null) {
                int newValue = ((Number) hasAnyChanges).intValue();

                // hasChanges is set only when the reply exceeds the stored value. With 5 stored, a
                // reply of 7 sets hasChanges and stores 7, while a reply of 5 or 3 clears
                // hasChanges and keeps 5.
                if (newValue > config.lastChange) {
                    config.hasChanges = true;
                    config.lastChange = newValue;
                } else {
                    config.hasChanges = false;
                }
            }

            Object hasChanges = logonValues.get("LastChangeOffline");
            if (hasChanges != null) {
                int newValue = ((Number) hasChanges).intValue();

                // A higher LastChangeOffline forces deleteOfflineCache to true, overriding a false
                // DeleteOfflineCache read earlier; an equal or lower value changes nothing.
                if (newValue > config.lastChangeOffline) {
                    config.deleteOfflineCache = true;
                    config.lastChangeOffline = newValue;
                }
            }

            Object autoSyncOnLogon = logonValues.get("AutomaticSyncOnLogon");
            config.automaticSyncOnLogon = (autoSyncOnLogon != null && (Boolean) autoSyncOnLogon);

            Object closeView = logonValues.get("CloseViewAction");
            // The number is an index into CloseAction, and a missing key defaults to CLOSE.
            config.closeViewAction = (closeView != null ? CloseAction.values()[((Number) closeView).intValue()] : CloseAction.CLOSE);

            Object pushNotificationsEnabled = logonValues.get("PushNotificationsEnabled");
            config.pushNotificationsEnabled = (pushNotificationsEnabled != null && (Boolean) pushNotificationsEnabled);


            Object instantUploadEnabled = logonValues.get("InstantUploadEnabled");
            config.instantUploadEnabled = (instantUploadEnabled != null && (Boolean) instantUploadEnabled);

            config.applyLocale();

            boolean settingsConfiguration = logonValues.containsKey("SettingsConfiguration");

            // With a SettingsConfiguration block, the settings are built from it. Without one, the
            // saved settingsConfiguration preference is removed and empty settings are applied, so
            // a reply that drops the block also clears the local copy.
            if (settingsConfiguration) {
                Map<String, Object> setup = (Map<String, Object>) logonValues.get("SettingsConfiguration");

                SettingsConfiguration config2 = new SettingsConfiguration(setup, true);
                DashfaceApplication.instance.getSyncHelper().applySettings(config2);
            } else {
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(DashfaceApplication.instance);
                SharedPreferences.Editor editor = sharedPref.edit();

                editor.remove("settingsConfiguration");
                // commit writes synchronously, so the key is gone before the new settings are
                // applied.
                editor.commit();

                SettingsConfiguration config2 = new SettingsConfiguration(null, false);
                DashfaceApplication.instance.getSyncHelper().applySettings(config2);
            }

            // Cleared on every reply that has a LogonResult, so statements from an earlier logon
            // never survive; it is rebuilt only for a non-empty OfflineUpdates list.
            UpdateBatch.instance = null;

            boolean offlineUpdates = logonValues.containsKey("OfflineUpdates");

            if (offlineUpdates) {
                List<List<String>> statements = (List<List<String>>) logonValues.get("OfflineUpdates");

                if (statements != null && statements.size() > 0) {
                    // keep the pending offline updates in a batch
                    UpdateBatch.instance = new UpdateBatch(app);
                    UpdateBatch.instance.statements = statements;
                }
            }

            // A reply that parses but reports an invalid config falls through to the failure
            // below, after all the values above have already been stored.
            if (app.config.isValid) {
                return false;
            }
        }

        // Reached for a missing LogonResult or an invalid config; sets result and errorMessage
        // from the logon_failed text and returns true.
        result = new Exception((String) app.context.getText(R.string.logon_failed));
        errorMessage = ((Exception) result).getLocalizedMessage();

        return true;
    }

    public void sendLogon() {
        try {
            params.put("username", app.config.userName);

            // Classic or unset authentication sends the stored password hash as pwHash. AD and
            // ADFS instead send the password encrypted with the handshake's public key under
            // authentication.
            if (handshakeSettings == null || handshakeSettings.authMethod == AuthMethod.CLASSIC) {
                String hashedPwd = this.app.config.getPassword();

                params.put("pwHash", hashedPwd);
            }

            if (app.config.clientName == null) {
                params.put("client", "");
            } else {
                params.put("client", app.config.clientName);
            }

            params.put("deviceId", AppUtils.getAndroidId());
            params.put("clientType", 2);

            params.put("trackingEvent", null);

            if (handshakeSettings != null) {
                if (handshakeSettings.authMethod == AuthMethod.AD || handshakeSettings.authMethod == AuthMethod.ADFS) {
                    String encrypted_pwd = this.app.config.encryptedPassword(handshakeSettings.publicKey);
                    params.put("authentication", encrypted_pwd);
                }
            }

            // getPackageInfo can throw NameNotFoundException. The catch-all below then skips
            // appVersion and configVersion, but the post still goes out.
            PackageInfo pInfo = app.context.getPackageManager().getPackageInfo(app.context.getPackageName(), 0);
            String version = pInfo.versionName;

            params.put("appVersion", version);


            if (!this.withoutConfigVersion) {
                params.put("configVersion", app.config.configVersion);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // 90000 milliseconds is 90 seconds.
        int timeout = 90000;

        post(app.config.getServiceUrl(), "iphone/logon", timeout);
    }
}
