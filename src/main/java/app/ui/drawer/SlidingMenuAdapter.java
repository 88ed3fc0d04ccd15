/*
 * Renders SlidingMenuItem rows for a drawer list, reusing recycled row views and filling in icon,
 * title, an optional subtitle and an optional count badge. The constructor starts with no items
 * and resource id 0, so items are added through the inherited ArrayAdapter methods and getView
 * supplies every view. Each row's tag carries its item's MenuAction ordinal, and the enabled flag
 * is applied to the row and its icon, title and shown subtitle.
 */
package app.ui.drawer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.infonova.ifas.R;

public class SlidingMenuAdapter extends ArrayAdapter<SlidingMenuItem> {

    public SlidingMenuAdapter(Context context) {
        super(context, 0);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row;
        // Inflated without a parent, so layout params from the row layout's root element are not
        // applied.
        if (convertView == null) {
            row = LayoutInflater.from(getContext()).inflate(R.layout.sliding_row, null);
        } else {
            row = convertView;
        }

        ImageView rowIcon = (ImageView) row.findViewById(R.id.row_icon);
        rowIcon.setImageResource(getItem(position).iconResId);
        rowIcon.setEnabled(getItem(position).enabled);

        TextView rowTitle = (TextView) row.findViewById(R.id.row_title);
        rowTitle.setText(getItem(position).title);
        rowTitle.setEnabled(getItem(position).enabled);

        TextView rowSubtitle = (TextView) row.findViewById(R.id.row_subtitle);
        // A recycled row may still show or hide a subtitle from its last item, so both branches
        // set visibility explicitly.
        if (getItem(position).subtitle != null) {
            rowSubtitle.setVisibility(View.VISIBLE);
            rowSubtitle.setText(getItem(position).subtitle);
            rowSubtitle.setEnabled(getItem(position).enabled);
        } else {
            rowSubtitle.setVisibility(View.GONE);
        }

        ImageView badgedItem = (ImageView) row.findViewById(R.id.badge_icon);
        // The badge view is cached in the icon's tag, so a recycled row reuses its badge instead
        // of stacking a new one.
        com.readystatesoftware.viewbadger.BadgeView mBadgeView = (com.readystatesoftware.viewbadger.BadgeView) badgedItem.getTag();
        if(getItem(position).isBadged){
            if (mBadgeView == null) {
                mBadgeView = new com.readystatesoftware.viewbadger.BadgeView(getContext(), badgedItem);
                badgedItem.setTag(mBadgeView);
            }
            mBadgeView.setText(String.valueOf(getItem(position).badgeCount));
            mBadgeView.show();
        } else if (mBadgeView != null) {
            mBadgeView.hide();
        }

        // The tag is a boxed Integer ordinal, so its value shifts if MenuAction constants are
        // reordered.
        row.setTag(getItem(position).action.ordinal());
        row.setEnabled(getItem(position).enabled);

        return row;
    }
}
