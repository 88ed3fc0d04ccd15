/*
 * Holds the app's offline and sync settings. It reads them from the default SharedPreferences into
 * public fields and writes changes back through PreferenceStore.putPreference. The constructor
 * first runs initPreferences, which fills in missing keys and turns the legacy SYNC_CONNECTION
 * value into syncOnMobile, and only then loads the fields. applySettings copies each
 * SettingsConfiguration entry that has a value into preferences, and for some keys into the
 * matching field too. A boolean resource can force automatic offline mode whatever is stored.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.bralevel.dashface.DashfaceApplication;
import de.infonova.ifas.R;

import app.settings.SettingEntry;
import app.settings.SettingKey;
import app.settings.SettingsConfiguration;
import app.util.AppUtils;

import java.io.IOException;
import java.util.Calendar;
import java.util.Map;

public class OfflineSettings extends PreferenceStore {
    public enum OfflineMode { MANUALLY, AUTOMATIC };
    public enum SyncConnection { ALYWAYS, REQUIRE_3G, REQUIRE_WLAN, NEVER };

    /**
     * Stored under the offlineMode key as its enum name. getOfflineMode is the reader that also
     * honours the fixed-automatic resource.
     */
    public OfflineMode offlineMode;
    public boolean syncPending;
    public boolean savePassword;
    /**
     * Parsed from the string preference autoSyncInterval, which applySettings also writes as a
     * string.
     */
    public int syncInterval;
    public SyncConnection syncConnection;
    /**
     * Stays null when no stored configuration exists or when it fails to parse. getSettings
     * creates an empty one on demand.
     */
    public SettingsConfiguration settingsConfiguration;
    public boolean offlineObjectsChecked;
    public boolean includeDeviceCalendar;

    public OfflineSettings(Context context) {
        super(context);
        OfflineSettings.initPreferences(context);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // An absent key gives 60. An empty value, or one that AppUtils.isLocalizedNumber rejects,
        // falls back to 24. For example, "" becomes 24.
        String syncPeriod = prefs.getString("autoSyncInterval", "60");
        if (syncPeriod.equals("") || !AppUtils.isLocalizedNumber(syncPeriod))
            syncPeriod = "24";
        this.syncInterval = Integer.parseInt(syncPeriod);

        this.offlineObjectsChecked = prefs.getBoolean("offlineObjectsChecked", false);
        this.includeDeviceCalendar = prefs.getBoolean("showSystemEvents", false);

        Calendar nextDate = Calendar.getInstance();
        // valueOf throws IllegalArgumentException if the stored string is not an OfflineMode
        // constant name. The same holds for SyncConnection below.
        this.offlineMode = OfflineMode.valueOf(prefs.getString("offlineMode", OfflineMode.MANUALLY.toString()));
        if (context.getResources().getBoolean(R.bool.fixedAutomaticOfflineMode))
            this.setOfflineMode(OfflineMode.AUTOMATIC);
        this.syncConnection = SyncConnection.valueOf(prefs.getString("SYNC_CONNECTION", SyncConnection.ALYWAYS.toString()));
        this.savePassword = prefs.getBoolean("savePassword", true);

        String
                value = prefs.getString("settingsConfiguration", null);
        if (value != null) {
            ObjectMapper archiveStore = new ObjectMapper(null, null, null);
            Map<String,Object> dict= null;
            try {
                // The stored JSON is parsed into a generic string-keyed map for
                // SettingsConfiguration.
                dict = archiveStore.readValue(value, new TypeReference<Map<String,Object>>() {});
            } catch (IOException e) {
                // A parse error returns early and leaves settingsConfiguration null. Every other
                // field has already been loaded by this point.
                return;
            }
            this.settingsConfiguration = new SettingsConfiguration(dict,false);
        }
    }

    /**
     * Updates both the field and the preference. AUTOMATIC also disables the data store cache
     * through the application instance, while MANUALLY leaves the cache setting as it is.
     */
    public void setOfflineMode(OfflineMode offlineMode) {
        this.offlineMode = offlineMode;
        putPreference("offlineMode", offlineMode.toString());
        if (offlineMode == OfflineMode.AUTOMATIC) {
            DashfaceApplication.instance.getDataStore().setUseCache(false);
        }
    }

    /**
     * Keeps the configuration, then mirrors each entry that exists and has a value into
     * preferences. Entries absent from the configuration leave their preferences untouched. A null
     * argument clears the field and writes nothing.
     */
    public void applySettings(SettingsConfiguration settings) {
        this.settingsConfiguration = settings;
        if (this.settingsConfiguration == null)
            return;

        SettingEntry salesPrevYearSetting = this.settingsConfiguration.findEntry(SettingKey.SALES_PREV_YEAR);
        if (salesPrevYearSetting != null && salesPrevYearSetting.hasValue())
            putPreference(salesPrevYearSetting.getKeyName(), salesPrevYearSetting.value);

        SettingEntry salesCurrYearSetting = this.settingsConfiguration.findEntry(SettingKey.SALES_CURR_YEAR);
        if (salesCurrYearSetting != null && salesCurrYearSetting.hasValue())
            putPreference(salesCurrYearSetting.getKeyName(), salesCurrYearSetting.value);

        SettingEntry salesFirstMonthSetting = this.settingsConfiguration.findEntry(SettingKey.SALES_FIRST_MONTH);
        if (salesFirstMonthSetting != null && salesFirstMonthSetting.hasValue())
            putPreference(salesFirstMonthSetting.getKeyName(), String.valueOf(salesFirstMonthSetting.getIntValue() - 1));

        SettingEntry savePasswordSetting = this.settingsConfiguration.findEntry(SettingKey.SAVE_PASSWORD);
        if (savePasswordSetting != null && savePasswordSetting.hasValue())
            this.putPreference("savePassword", savePassword = savePasswordSetting.getBooleanValue());

        SettingEntry alwaysSyncSetting = this.settingsConfiguration.findEntry(SettingKey.ALWAYS_SYNC);
        if (alwaysSyncSetting != null && alwaysSyncSetting.hasValue())
            putPreference(alwaysSyncSetting.getKeyName(), alwaysSyncSetting.getBooleanValue());


        SettingEntry sysCalendarEntriesSetting = this.settingsConfiguration.findEntry(SettingKey.SHOW_SYS_CALENDAR_ENTRIES);
        if (sysCalendarEntriesSetting != null && sysCalendarEntriesSetting.hasValue())
            putPreference(sysCalendarEntriesSetting.getKeyName(), includeDeviceCalendar = sysCalendarEntriesSetting.getBooleanValue());

        SettingEntry offlineSetting = this.settingsConfiguration.findEntry(SettingKey.OFFLINE_MODE);
        if (offlineSetting != null && offlineSetting.hasValue())
            try {
                // The integer indexes OfflineMode.values(), so 0 is MANUALLY and 1 is AUTOMATIC.
                // Any other value throws before setOfflineMode runs; the error is only printed and
                // the mode stays unchanged.
                setOfflineMode(OfflineMode.values()[offlineSetting.getIntValue()]);
            } catch (Exception ex) { ex.printStackTrace(); }

        SettingEntry useOfflineSetting = this.settingsConfiguration.findEntry(SettingKey.USE_OFFLINE_MODE);
        if (useOfflineSetting != null && useOfflineSetting.hasValue())
            try {
                putPreference(useOfflineSetting.getKeyName(), useOfflineSetting.getBooleanValue());
            } catch (Exception ex) { ex.printStackTrace(); }

        SettingEntry syncIntervalSetting = this.settingsConfiguration.findEntry(SettingKey.SYNC_INTERVAL);
        if (syncIntervalSetting != null && syncIntervalSetting.hasValue()) {
            this.syncInterval = syncIntervalSetting.getIntValue();
            // Written as a string under the same key the constructor parses, so that key keeps one
            // type.
            putPreference("autoSyncInterval", String.valueOf(this.syncInterval));
        }

        SettingEntry syncMobileSetting = this.settingsConfiguration.findEntry(SettingKey.SYNC_IN_MOBILE_NETWORK);
        if (syncMobileSetting != null && syncMobileSetting.hasValue())
            putPreference("syncOnMobile", syncMobileSetting.getBooleanValue());
    }

    /**
     * Adds defaults only for keys that are absent, never overwriting existing values. It then
     * commits synchronously, so the constructor's reads right after see them.
     */
    public static void initPreferences(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        if (!prefs.contains("offlineMode"))
            editor.putString("offlineMode", OfflineMode.MANUALLY.toString());
        if (!prefs.contains("syncOnMobile")) {
            if (prefs.contains("SYNC_CONNECTION")) {
                String val = prefs.getString("SYNC_CONNECTION", "NEVER");
                // A legacy "REQUIRE_WLAN" or "NEVER" connection means no sync on mobile. Any other value,
                // or none, means sync is allowed.
                if (val.equals(SyncConnection.REQUIRE_WLAN.toString()) || val.equals(SyncConnection.NEVER.toString()))
                    editor.putBoolean("syncOnMobile", false);
                else
                    editor.putBoolean("syncOnMobile", true);
            }else
                editor.putBoolean("syncOnMobile", true);
        }
        if (!prefs.contains("SYNC_CONNECTION"))
            editor.putString("SYNC_CONNECTION", SyncConnection.ALYWAYS.toString());
        if (!prefs.contains("savePassword")) {
            // An existing pwHash or RSAEncryptedPassword entry means a password was already kept,
            // so savePassword defaults to true. Without either key it defaults to false.
            if (prefs.contains("pwHash") || prefs.contains("RSAEncryptedPassword"))
                editor.putBoolean("savePassword", true);
            else
                editor.putBoolean("savePassword", false);
        }
        editor.commit();
    }

    /**
     * Checks the resource on every call, so the result is AUTOMATIC whenever the resource is true,
     * whatever the field holds.
     */
    public OfflineMode getOfflineMode() {
        Resources resources = context.getResources();
        if (resources.getBoolean(R.bool.fixedAutomaticOfflineMode))
            return OfflineMode.AUTOMATIC;
        return this.offlineMode;
    }

    public void setOfflineObjectsChecked(boolean val) {
        this.offlineObjectsChecked = val;
        putPreference("offlineObjectsChecked", val);
    }

    /**
     * Never returns null. An empty configuration is created at most once and then kept.
     */
    public SettingsConfiguration getSettings() {
        if (this.settingsConfiguration == null) {
            this.settingsConfiguration = new SettingsConfiguration(null, false);
        }
        return this.settingsConfiguration;
    }

    /**
     * Uses the fields only, so it reflects the values loaded or last set on this instance.
     */
    public boolean isAutoOfflineActive() {
        return this.offlineMode == OfflineMode.AUTOMATIC && this.syncConnection != SyncConnection.NEVER;
    }

    public boolean isCustomServiceEnabled() {
        return context.getResources().getBoolean(R.bool.FEATURE_CustomServiceAndClient_Enabled);
    }

    public boolean isTurnoverEnabled() {
        return context.getResources().getBoolean(R.bool.FEATURE_Turnover_Enabled);
    }

    public SyncConnection getConnectionType() {
        return this.syncConnection;
    }

    /**
     * Reads preferences directly, so it sees values written by initPreferences or applySettings.
     * Returns false if the key is absent.
     */
    public boolean isSyncOnMobile() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
        return prefs.getBoolean("syncOnMobile", false);
    }
}
