package app.views;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.bralevel.dashface.DashfaceApplication;

import app.util.AppUtils;

/**
 * Tab content of RootViewActivity: the tab's icon (loaded from iconUrl and cached under the
 * view or aggregation id) above its label, with the count badge of TabBadgeView.
 */
public class TabLabelView extends TabBadgeView {
    public final TextView labelView;
    public final ImageView iconView;

    public TabLabelView(String label, String iconUrl, String id) {
        super(DashfaceApplication.instance);
        this.iconView = new ImageView(getContext());
        this.iconView.setVisibility(View.GONE);
        float density = getResources().getDisplayMetrics().density;
        int size = (int) (24 * density);
        this.content.addView(this.iconView, new LinearLayout.LayoutParams(size, size));
        this.labelView = new TextView(getContext());
        this.labelView.setText(label);
        this.labelView.setGravity(Gravity.CENTER);
        this.labelView.setTextColor(Color.WHITE);
        this.labelView.setSingleLine(true);
        this.labelView.setEllipsize(TextUtils.TruncateAt.END);
        this.content.addView(this.labelView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        if (!TextUtils.isEmpty(iconUrl)) {
            // The icon comes from the network or the icon cache, so it is loaded off the UI thread.
            new Thread(() -> {
                final Drawable icon = AppUtils.loadIcon(iconUrl, id);
                if (icon != null) {
                    post(() -> {
                        this.iconView.setImageDrawable(icon);
                        this.iconView.setVisibility(View.VISIBLE);
                    });
                }
            }).start();
        }
    }
}
