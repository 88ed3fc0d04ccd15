/*
 * Names six cache states: NONE, MISSING, REQUESTING, REQUESTED, DOWNLOADING and CACHED.
 */
package app.model.enums;

public enum CacheState {
    NONE,
    MISSING,
    REQUESTING,
    REQUESTED,
    DOWNLOADING,
    CACHED
}
