/*
 * Adds two JavaScript-callable methods to ScriptBridge that forward row selection and the
 * can-create flag to the row listener. Each call hops to the UI thread of the current activity
 * before touching the listener, which may be null.
 */
package app.scripting;

import android.content.Context;
import android.webkit.JavascriptInterface;

import de.bralevel.dashface.DashfaceApplication;
import de.bralevel.dashface.RootViewActivity;

public class WebBridge extends ScriptBridge {
    public WebBridge(Context context, RowSelectListener rowSelectedListener, WebScriptingController reporter) {
        super(context, reporter);
        this.callbackSink = rowSelectedListener;
    }

    @JavascriptInterface
    public void selectRow(final String id) {
        // The cast requires the current activity to be a RootViewActivity; any other type throws
        // ClassCastException.
        RootViewActivity mainActivity = (RootViewActivity) DashfaceApplication.instance.currentActivity;
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (callbackSink!=null) {
                    callbackSink.onRowSelected(id);
                }
            }
        });
    }

    @JavascriptInterface
    public void setCanCreateObject(boolean canCreate) {
        RootViewActivity mainActivity = (RootViewActivity) DashfaceApplication.instance.currentActivity;
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Exceptions from the listener are caught and printed, so they do not propagate
                // out of the UI-thread runnable.
                try {
                    if(callbackSink !=null) {
                        callbackSink.onCanCreateChanged(canCreate);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
