/*
 * Categories stored as text in each log row's Level column.
 */
package app.logging;

public enum LogLevel {
    Info,
    Exception,
    SQLite,
    ScriptingCall,
    ScriptingNativeCall,
    ScriptingLog,
    Network,
    PushNotification
}
