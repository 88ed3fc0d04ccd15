/*
 * Forwards script log calls to the asynchronous database logger under two levels, tagging each
 * entry with the view name and primary key it was built for.
 */
package app.scripting;

import android.webkit.JavascriptInterface;

import app.logging.DatabaseLogger;
import app.logging.LogLevel;
import app.model.MetaObject2;
import app.model.ViewDefinition;

public class ScriptLogBridge
{
    public final String description;
    
    public ScriptLogBridge(final ViewDefinition viewDefinition, final MetaObject2 metaObject2) {
        // With no object the key part is empty, e.g. "View: orders, PK: " versus "View: orders,
        // PK: 42".
        this.description = String.format("View: %s, PK: %s", viewDefinition.name, (metaObject2 != null) ? metaObject2.primaryKey : "");
    }
    
    @JavascriptInterface
    public void logNativeCall(final String s) {
        DatabaseLogger.getInstance().logAsync(LogLevel.ScriptingNativeCall, this.description, s);
    }
    
    @JavascriptInterface
    public void scriptLog(final String s, final String s2) {
        // The first argument is appended to the tag, e.g. "View: orders, PK: 42 - init", and the
        // second is passed as the entry's detail.
        DatabaseLogger.getInstance().logAsync(LogLevel.ScriptingLog, String.format("%s - %s", this.description, s), s2);
    }
}
