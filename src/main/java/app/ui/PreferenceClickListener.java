/*
 * Shared, stateless preference click listener. Each click calls
 * SettingsFragment.deleteCertificatePublicKeys and returns true to mark the click as handled.
 */
package app.ui;

import androidx.preference.Preference;

import de.bralevel.dashface.SettingsActivity.SettingsFragment;

public final class PreferenceClickListener implements Preference.OnPreferenceClickListener {
    public static final PreferenceClickListener instance = new PreferenceClickListener();

    private PreferenceClickListener() {}

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        SettingsFragment.deleteCertificatePublicKeys(preference);
        return true;
    }
}
