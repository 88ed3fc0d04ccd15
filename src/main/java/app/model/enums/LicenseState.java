/*
 * Names six license states, from NoLicense to LicenseExpired, in declaration order.
 */
package app.model.enums;

public enum LicenseState {
    NoLicense,
    LicenseRequested,
    LicenseValid,
    LicenseInvalid,
    LicenseUpdateRequested,
    LicenseExpired,

}
