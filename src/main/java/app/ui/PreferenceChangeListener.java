/*
 * Shared, stateless preference-change listener. Each change is forwarded to
 * SettingsFragment.setCertificatePinningActive, and returning true always lets the preference
 * accept the new value.
 */
package app.ui;

import androidx.preference.Preference;

import de.bralevel.dashface.SettingsActivity.SettingsFragment;

public final class PreferenceChangeListener implements Preference.OnPreferenceChangeListener {
    public static final PreferenceChangeListener instance = new PreferenceChangeListener();

    private PreferenceChangeListener() {}

    @Override
    public final boolean onPreferenceChange(Preference preference, Object newValue) {
        SettingsFragment.setCertificatePinningActive(preference, newValue);
        return true;
    }
}
