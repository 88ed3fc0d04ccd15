/*
 * Holds the server's handshake answer (version, authentication method, public key) read from a
 * parsed JSON map, and persists or clears it in the default shared preferences. The constructor is
 * used by the public-key handshake task, which passes the result straight to save.
 */
package auth.config;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import de.bralevel.dashface.DashfaceApplication;

import app.model.BaseResult;

import java.util.Map;

public class HandshakeSettings extends BaseResult {

    /**
     * Static slot that save resets to null after every write or removal.
     */
    public static HandshakeSettings instance;
    public String version;
    public AuthMethod authMethod;
    public String publicKey;

	public HandshakeSettings(Map<String, Object> jsonObj) {
        super(jsonObj);

        if (jsonObj == null) return;

        Object value = jsonObj.get("Version");
        if (value != null) version = (String) value;

        value = jsonObj.get("AuthMethod");
        // The JSON value is an ordinal into AuthMethod, so 2 becomes ADFS; the enum's constant
        // order must match the server.
        if (value != null) authMethod = AuthMethod.values()[((Number) value).intValue()];

        value = jsonObj.get("PublicKey");
        if (value != null) publicKey = (String) value;
    }

    public HandshakeSettings() {
        super(null);
    }

    /**
     * A null argument removes all three stored keys; otherwise each field is written, with the
     * method stored by its ordinal.
     */
    public static void save(HandshakeSettings handshake) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(DashfaceApplication.instance);
        SharedPreferences.Editor editor = prefs.edit();

        if (handshake != null) {
            editor.putString("Handshake_Version", handshake.version);
            editor.putInt("Handshake_AuthMethod", handshake.authMethod.ordinal());
            editor.putString("Handshake_PublicKey", handshake.publicKey);
        } else {
            editor.remove("Handshake_Version");
            editor.remove("Handshake_AuthMethod");
            editor.remove("Handshake_PublicKey");
        }

        HandshakeSettings.instance = null;
        // commit writes synchronously, so the values are on disk when save returns.
        editor.commit();
    }

}
