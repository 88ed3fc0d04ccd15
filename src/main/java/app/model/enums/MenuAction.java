/*
 * Lists fifteen menu actions; SlidingMenuAdapter stores an item's action ordinal as its row tag,
 * so reordering constants changes those tags.
 */
package app.model.enums;

public enum MenuAction {
    About,
    DownloadCenter,
    ChangePassword,
    Settings,
    OpenSource,
    Logout,
    SQLiteRaw,
    ShowLog,
    StartSynch,
    ToggleOfflineMode,
    Files,
    ExportLog,
    ClearLog,
    LeaveDebugmode,
    PushNotifications
}
