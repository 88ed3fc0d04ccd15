/*
 * WebView subclass that keeps the three standard view constructors so it can be created from code
 * or XML. Its touch handling passes each event unchanged to WebView.
 */
package de.bralevel.dashface.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

public class ScrollableWebView extends WebView {


    public ScrollableWebView(final Context context) {
        super(context);

    }

    public ScrollableWebView(final Context context, final AttributeSet attrs) {
        super(context, attrs);

    }

    public ScrollableWebView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        return super.onTouchEvent(event);
    }
}
