/*
 * Base class for charts drawn by a JavaScript page in a WebView. The constructor inflates the
 * WebView, enables JavaScript and loads the bundled rgraphview.html. setAggregation stores
 * chartData and calls the subclass's drawChart, which builds a javascript: call and hands it to
 * runScript. runScript holds scripts in pendingScripts until the page has finished loading. The
 * page-finished callback then runs the queued scripts in the order they were added.
 */
package app.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import de.bralevel.dashface.DashfaceApplication;
import de.infonova.ifas.R;

import app.turnover.Category;
import app.turnover.TurnoverNode;

import java.util.ArrayList;
import java.util.List;

public abstract class WebChartView extends RelativeLayout {
    public final WebView webView;
    public Category chartData;
    public boolean loaded = false;
    public final List<String> pendingScripts = new ArrayList<>();

    public WebChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        View aggregationView = LayoutInflater.from(DashfaceApplication.instance).inflate(R.layout.aggregation_chart_webview, this, true);
        webView = aggregationView.findViewById(R.id.webview);

        // If the layout has no webview, no page is loaded, loaded stays false and every script
        // only queues.
        if (webView == null)
            return;

        WebSettings webSetting = webView.getSettings();
        webSetting.setJavaScriptEnabled(true);
        webSetting.setBuiltInZoomControls(true);
        webSetting.setLoadWithOverviewMode(true);
        webSetting.setUseWideViewPort(true);
        webSetting.setRenderPriority(WebSettings.RenderPriority.HIGH);
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        webView.setWebChromeClient(new WebChromeClient());

        webView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View arg0, MotionEvent arg1) {
                // Returning true for move events consumes drags before the WebView sees them, so
                // it does not pan. Taps and other actions still reach it.
                return arg1.getAction() == MotionEvent.ACTION_MOVE;
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                Log.d("dashface", "Page finised: " + url);
                // URLs containing "javascript" are skipped, so only the asset page load sets
                // loaded and flushes the queue.
                if (!url.contains("javascript")) {
                    loaded = true;
                    for (String s: pendingScripts) {
                        // loaded is already true here, so each script is posted directly instead
                        // of being queued again; the queue is emptied afterwards.
                        runScript(s);
                    }
                    pendingScripts.clear();
                }
            }
        });

        this.webView.loadUrl("file:///android_asset/rgraphview.html");
        this.webView.setPadding(0, 0, 0, 0);

    }

    public String getLocalizedString(int id) {
        return DashfaceApplication.instance.getString(id);
    }

    public void setAggregation(TurnoverNode turnover) {
        // Each call replaces chartData and redraws, so the page gets a fresh script for every
        // aggregation.
        this.chartData = turnover.category;
        drawChart();
    }
    public abstract void drawChart();

    // Scripts are queued until the chart page has finished loading
    public void runScript(String script) {
        // Before the page finishes, scripts are kept in call order; afterwards loadUrl is posted
        // to run on the WebView's thread.
        if (!loaded) {
            pendingScripts.add(script);
        } else
            webView.post(() -> webView.loadUrl(script));
    }
}
