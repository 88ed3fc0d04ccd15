/*
 * Base class that gives subclasses a Context and a helper that writes one value to the default
 * SharedPreferences and commits it at once.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PreferenceStore {
    public final Context context;
    public PreferenceStore(Context context) {
        this.context = context;
    }
    /**
     * Only Boolean, String, Integer and Long values are written. Any other type, or null, commits
     * an empty edit and stores nothing.
     */
    public void putPreference(String key, Object val) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
        SharedPreferences.Editor editor = prefs.edit();
        if (val instanceof Boolean)
            editor.putBoolean(key, (Boolean)val);
        if (val instanceof String)
            editor.putString(key, (String)val);
        if (val instanceof Integer)
            editor.putInt(key, (Integer)val);
        if (val instanceof Long)
            editor.putLong(key, (Long)val);
        editor.commit();
    }
}
