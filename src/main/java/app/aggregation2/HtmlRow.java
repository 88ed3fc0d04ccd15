/*
 * Shows an HTML fragment from the row's field map in a JavaScript-enabled web view and lets the
 * page edit and return it. The constructor wires the view once: link taps leave the web view for
 * an external chooser, downloads go to the download queue, and the row is exposed to page scripts
 * as HTMLOUT. bindFields loads htmlSource and reads the scroll, background and editable flags.
 * setEditing reloads the same source, either wrapped in a contentEditable div or as is, and edited
 * markup comes back through saveHtml.
 */
package app.aggregation2;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import de.bralevel.dashface.DashfaceApplication;
import de.bralevel.dashface.RootViewActivity;
import de.bralevel.dashface.views.ScrollableWebView;
import de.infonova.ifas.R;

import app.util.AppUtils;

import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * Details row holding a web view component displaying HTML content.
 */
@SuppressLint("SetJavaScriptEnabled")
public class HtmlRow extends DetailRow
{
    public final ScrollableWebView webView;

    /**
     * Read by the touch listener at each event, so later calls to setEnableScrolling take effect
     * without binding again.
     */
    private boolean enableScrolling;
    public String htmlSource;
    private boolean readOnly;

    /**
     * A caller can set a latch here and wait on it until the page calls saveHtml.
     */
    public CountDownLatch saveLatch = null;
    /**
     * When false, setEditing returns at once, whatever readOnly says.
     */
    private boolean editable;

    public HtmlRow()
    {
        super();

        View view = LayoutInflater.from(DashfaceApplication.instance)
                .inflate(R.layout.html_detail_row, this, true);

        webView = (ScrollableWebView) view.findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        // Every navigation the page starts is handed to the system as an ACTION_VIEW intent
        // through a chooser, started from the current activity, which must be a RootViewActivity
        // for the cast to hold.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Intent i = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(url));

                ((RootViewActivity) DashfaceApplication.instance.currentActivity)
                        .startActivity(Intent.createChooser(i,""));

                return true; // handled here, so the web view does not load the url itself
            }
        });
        // Page scripts reach saveHtml as HTMLOUT.saveHtml(...); only methods marked
        // JavascriptInterface are visible to them.
        webView.addJavascriptInterface(this, "HTMLOUT");
        webView.setWebChromeClient(new WebChromeClient());
        webView.setDownloadListener(new DownloadListener() {

            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                String suggestedFilename = null;
                String fileName = null;

                // For a URL ending in report.pdf, guessFileName gives report.pdf, the split on
                // dots gives report and pdf, and report becomes the suggested name. A name without
                // a dot leaves suggestedFilename null, and an invalid URL leaves both names null;
                // the download is queued either way.
                if (URLUtil.isValidUrl(url)) {
                    fileName = URLUtil.guessFileName(url, null, null);

                    if (fileName != null && !fileName.isEmpty()) {
                        String[] splittedFileName = fileName.split("\\.");

                        if (splittedFileName != null & splittedFileName.length > 1)
                            suggestedFilename = splittedFileName[0];
                    }
                }

                AppUtils.enqueueDownload(getContext(), url, suggestedFilename, fileName, true);
            }

        });
    }

    @Override
    public void bindFields(Map<String, Object> fields)
    {
        if (fields == null)
            return;

        Object htmlSourceRef = fields.get("htmlSource");
        if (htmlSourceRef != null) {
            htmlSource = (String) htmlSourceRef;

            webView.loadDataWithBaseURL("fake://fake.de", htmlSource, "text/html", "utf-8", null);
            webView.setPadding(0, 0, 0, 0);
        }

        Object rowBackgroundRef = fields.get("hasRowBackground");
        if (rowBackgroundRef != null) {
            // Flags arrive as numbers and only 1 counts as true, so 0, 2 or -1 are all false.
            boolean hasRowBackground = ((Number) rowBackgroundRef).intValue() == 1;

            if (!hasRowBackground)
                webView.setBackgroundColor(0);
        }

        Object enableScrollingRef = fields.get("enableScrolling");
        if (enableScrollingRef != null) {
            enableScrolling = ((Number) enableScrollingRef).intValue() == 1;
        }

        Object rowIdRef = fields.get("rowId");
        if (rowIdRef != null) {
            this.rowId = (String) rowIdRef;
        }

        Object editableRef = fields.get("editable");
        if (editableRef != null) {
            editable = ((Number) editableRef).intValue() == 1;
        }

        // Consuming only ACTION_MOVE stops scrolling while taps and other gestures still reach the
        // page.
        webView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Return false => webview may scroll
                // Return true => webview may not scroll
                return enableScrolling == false && event.getAction() == MotionEvent.ACTION_MOVE;
            }
        });
    }

    @Override
    public boolean allowsEdit(boolean warning) {
        return true;
    }


    public boolean getEnableScrolling() {
        return this.enableScrolling;
    }

    public String getHtmlSource() {
        return this.htmlSource;
    }

    /**
     * Called from page scripts, off the UI thread. With no latch set, countDown throws and the
     * exception is dropped, so the HTML is still kept.
     */
    @JavascriptInterface
    public void saveHtml(final String html)
    {
        htmlSource = html;
        try {
            saveLatch.countDown();
        }
        catch (Exception e) { }
    }

    @Override
    public void setEditing(boolean editingStyle)
    {
        if (!editable)
            return;
        if (editingStyle && !readOnly) {
            // With a null htmlSource, String.format writes the text null inside the div.
            String contentEditableHtml = String.format("<div id=\"df_contentEditable_editDiv\" contentEditable=\"true\">%s" + "</div>", htmlSource);

            webView.loadDataWithBaseURL("fake://fake.de", contentEditableHtml, "text/html", "utf-8", null);
        }
        else {
            webView.loadDataWithBaseURL("fake://fake.de", htmlSource, "text/html", "utf-8", null);
        }
    }

    public void setEnableScrolling(boolean enableScrolling) {
        this.enableScrolling = enableScrolling;
    }

    /**
     * Loads at once without the contentEditable wrapper, even while editing.
     */
    public void setHtmlSource(String htmlSource)
    {
        this.htmlSource = htmlSource;

        webView.loadDataWithBaseURL("fake://fake.de", htmlSource, "text/html", "utf-8", null);
    }

    public void setReadonly(boolean readonly)
    {
        this.readOnly = readonly;
    }
}
