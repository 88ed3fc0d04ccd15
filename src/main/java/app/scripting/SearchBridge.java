package app.scripting;

import android.content.Context;

/**
 * The bridge of a detail view: page scripts change the view through its BridgeCallback.
 */
public class SearchBridge extends ScriptBridge {
    public SearchBridge(Context context, BridgeCallback pageView, WebScriptingController webScriptingController) {
        super(context, webScriptingController);
        this.pageView = pageView;
    }
}
