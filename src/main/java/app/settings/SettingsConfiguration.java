/*
 * Turns a table holding a SettingEntries list into SettingEntry objects, and can save the whole
 * table as JSON in the default shared preferences under settingsConfiguration. findEntry then
 * looks up an entry by key and returns a freshly built default entry when none matches.
 */
package app.settings;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import de.bralevel.dashface.DashfaceApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class SettingsConfiguration {

    public List<SettingEntry> entries = new ArrayList<SettingEntry>();

    /**
     * Any failure while reading, such as a missing SettingEntries list or a wrongly typed field,
     * ends the constructor silently: entries built so far remain and nothing is saved.
     */
    public SettingsConfiguration( Map<String, Object> table, boolean shouldSave ){

        if (table == null){
            return;
        }

        try{

            List<Map<String, Object>> settingEntries = (List<Map<String, Object>>)table.get("SettingEntries");

            for (int i = 0; i < settingEntries.size(); i++ )
            {
                Map<String, Object> entry = settingEntries.get(i);
                SettingEntry settingEntry = new SettingEntry(entry);
                this.entries.add(settingEntry);
            }

            if(!shouldSave){
                return;
            }
        }
        catch(Exception ex){
            return;
        }

        // Reached only when every entry parsed and shouldSave is true; commit writes the
        // preference synchronously.
        JSONObject json = new JSONObject(table);

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(DashfaceApplication.instance);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("settingsConfiguration", json.toString());
        editor.commit();
    }

    public SettingEntry findEntry(SettingKey key){

        for (int i = 0; i < this.entries.size(); i++ )
        {
            // entries with an unknown name have no key
            if(key.equals(this.entries.get(i).key)){
                return this.entries.get(i);
            }
        }

        // The fallback is not added to entries, so each miss yields a new visible, writable entry
        // with an empty value.
        Map<String, Object> mapEntry = new HashMap<String, Object>();

        mapEntry.put("Name", key.toString());
        mapEntry.put("IsVisible", true);
        mapEntry.put("IsReadOnly", false);
        mapEntry.put("Value", "");

        return new SettingEntry(mapEntry);
    }
}
