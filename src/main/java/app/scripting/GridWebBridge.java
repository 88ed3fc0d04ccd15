/*
 * Lets page script in a WebView report a chosen row key and whether creating objects is allowed.
 * Both methods forward the value to the notifier passed to the constructor. Script calls arrive
 * off the UI thread, so each method posts its work to the current activity's UI thread.
 */
package app.scripting;

import android.content.Context;
import android.webkit.JavascriptInterface;

import de.bralevel.dashface.DashfaceApplication;
import de.bralevel.dashface.RootViewActivity;

public class GridWebBridge extends ScriptBridge
{
    public GridWebBridge(final Context context, final BridgeNotifier autocompleteView, final WebScriptingController webScriptingController) {
        super(context, webScriptingController);
        this.autocompleteView = autocompleteView;
    }
    
    @JavascriptInterface
    public void selectRow(final String primKey) {
        ((RootViewActivity)DashfaceApplication.instance.currentActivity).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // No notifier means the selection is silently dropped.
                if (autocompleteView != null) {
                    autocompleteView.onNotice(primKey);
                }
            }
        });
    }
    
    @JavascriptInterface
    public void setCanCreateObject(final boolean flag) {
        ((RootViewActivity)DashfaceApplication.instance.currentActivity).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Exceptions from the notifier are caught and printed here so they do not escape
                // the posted runnable on the UI thread.
                try {
                    autocompleteView.onFlagNotice(flag);
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }
}
