package app.views;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.readystatesoftware.viewbadger.BadgeView;

/**
 * Custom view of a tab that carries a count badge over its top right corner (hidden until a count
 * is shown, see SearchMetaFragment2.updateTabBadge). Subclasses put their content into content.
 */
public class TabBadgeView extends FrameLayout {
    public final LinearLayout content;
    public final BadgeView badge;

    public TabBadgeView(Context context) {
        super(context);
        this.content = new LinearLayout(context);
        this.content.setOrientation(LinearLayout.VERTICAL);
        this.content.setGravity(Gravity.CENTER);
        addView(this.content, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        this.badge = new BadgeView(context);
        addView(this.badge, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.END));
        this.badge.hide();
    }

    public BadgeView getBadge() {
        return this.badge;
    }
}
