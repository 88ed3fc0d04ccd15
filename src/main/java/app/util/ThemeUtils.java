/*
 * Resolves the primary text colour of the current activity's theme, or of the application theme
 * when no activity is set. Falls back to white when no colour can be read.
 */
package app.util;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

import de.bralevel.dashface.DashfaceApplication;
import de.bralevel.dashface.RootViewActivity;

public class ThemeUtils {
    public static int defaultPadding = 16;

    public static int getTextColor() {
        TypedValue typedValue = new TypedValue();

        Resources.Theme theme = DashfaceApplication.instance.getTheme();
        RootViewActivity activity = (RootViewActivity) DashfaceApplication.instance.currentActivity;
        if (activity != null) {
            theme = activity.getTheme();
        }
        theme.resolveAttribute(android.R.attr.textColorPrimary, typedValue, true);
        TypedArray arr = theme.obtainStyledAttributes(typedValue.data, new int[]{
                android.R.attr.textColorPrimary});
        // Index 0 matches the single attribute requested, and Color.WHITE is the fallback when it
        // is undefined; recycle returns the TypedArray after the read.
        int primaryColor = arr.getColor(0, Color.WHITE);
        arr.recycle();
        return primaryColor;
    }
}
