/*
 * Names five feature flags, from Binary_Streaming to LanguageWithCountryKey, in declaration order.
 */
package app.ui.progress;

public enum FeatureFlag {
    Binary_Streaming,
    SyncV2,
    Change_Password,
    Offline_Files,
    LanguageWithCountryKey,
}
