/*
 * Builds one setting from a map read through the IsVisible, IsReadOnly, Name and Value keys, then
 * exposes the value as a string, boolean or int. The Name string is resolved to a SettingKey
 * constant, and getKeyName maps that key to a separate name string. Keys absent from the map leave
 * fields at their Java defaults: a null key and value, and false for both flags.
 */
package app.settings;

import app.logging.DatabaseLogger;
import app.logging.LogLevel;

import java.util.Map;

public class SettingEntry {


    /**
     * A null map leaves every field at its default; present entries must hold a Boolean for the
     * flags and a String for Name and Value, or the cast throws out of the constructor.
     */
    public SettingEntry( Map<String, Object> entry){

        if (entry == null){
            return;
        }
        Object o = entry.get("IsVisible");
        if(o != null)
        {
            this.visible = ((Boolean) o).booleanValue();
        }

        o = entry.get("IsReadOnly");
        if(o != null)
        {
            this.readOnly = ((Boolean) o).booleanValue();
        }

        o = entry.get("Name");
        if(o != null)
        {
            String sname = ((String) o);
            try{
                // valueOf needs the exact, case-sensitive constant name; a miss is logged and key
                // stays null.
                key = SettingKey.valueOf(sname);
            }
            catch(Exception ex){
                DatabaseLogger.getInstance().writeLog(LogLevel.Exception,"SettingEntry","Name not found", ex);
            }
        }

        o = entry.get("Value");
        if(o != null)
        {
            value = (String) o;
        }
    }

    /**
     * The key must be non-null, since switching on a null enum throws NullPointerException; keys
     * with no case here, namely SALES_INCLUDE_CURR_MONTH, DLC_VISIBLE and CHANGE_PASSWORD_VISIBLE,
     * return an empty string.
     */
    public String getKeyName(){

        String keyName = "";

        switch (this.key){
            case ALWAYS_SYNC:
                keyName = "forceSynch";
                break;
            case CLIENT:
                keyName = "clientName";
                break;
            case PASSWORD:
                keyName = "Password";
                break;
            case USERNAME:
                keyName = "userName";
                break;
            case SERVICE_URL:
                keyName = "serviceUrl";
                break;
            case DEMO:
                keyName = "isDemoMode";
                break;
            case USE_OFFLINE_MODE:
                keyName = "useCache";
                break;
            case SHOW_SYS_CALENDAR_ENTRIES:
                keyName = "showSystemEvents";
                break;
            case SALES_PREV_YEAR:
                keyName = "rightYear";
                break;
            case SALES_CURR_YEAR:
                keyName = "leftYear";
                break;
            case OFFLINE_MODE:
                keyName = "offlineMode";
                break;
            case SYNC_CONNECTION:
                keyName = "SYNC_CONNECTION";
                break;
            case SYNC_INTERVAL:
                keyName = "autoSyncInterval";
                break;
            case SALES_FIRST_MONTH:
                keyName = "beginFiscalYear";
                break;
            case SAVE_PASSWORD:
                keyName = "savePassword";
                break;
            case SYNC_IN_MOBILE_NETWORK:
                keyName = "syncOnMobile";
                break;
        }

        return keyName;
    }

    /**
     * Null when Name was absent or did not match any SettingKey constant.
     */
    public SettingKey key;
    public String value;
    public boolean visible;
    public boolean readOnly;

    public boolean getBooleanValue(){

        // "TRUE" and "1" give true; "yes", "0" and null give false.
        if (value == null){
            return false;
        }
        // Only the "true" comparison ignores case; neither check trims, so " true" or "1 " gives
        // false.
        String lower = value.toLowerCase();

        return lower.equals("true") || value.equals("1");
    }

    /**
     * Null, empty, non-numeric and out-of-range input all give 0, so "abc" and "3000000000" read
     * the same as a stored "0".
     */
    public int getIntValue(){

        if(this.value != null && !this.value.equals("")){
            try{
                return Integer.parseInt(this.value);
            }
            catch(Exception ex){
                // not a number: fall back to 0
            }
        }

        return 0;
    }

    /**
     * Non-null and non-empty counts as a value, so a single space " " returns true.
     */
    public boolean hasValue(){
        return !(this.value == null || this.value.equals(""));
    }
}
