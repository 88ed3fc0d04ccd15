/*
 * Header bar that inflates meta_view_header into this LinearLayout. It keeps the title text view
 * for setTitle and attaches an OverflowTouchListener to the overflow button.
 */
package de.bralevel.dashface.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.infonova.ifas.R;

import app.views.OverflowTouchListener;

public class MetaViewHeader extends LinearLayout {
    public TextView titleView;

    public MetaViewHeader(Context context) {
        this(context, null);
    }

    /**
     * Does all the setup; the one-argument constructor delegates here. The layout is inflated with
     * this view as parent, so root is this view and both lookups search the inflated children.
     */
    public MetaViewHeader(Context context, AttributeSet attrset) {
        super(context, attrset);

        LayoutInflater myInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View root = myInflater.inflate(R.layout.meta_view_header, this);

        titleView = root.findViewById(R.id.titleTextHeader);

        ImageButton button = root.findViewById(R.id.moreOverflowButton);
        button.setOnTouchListener(new OverflowTouchListener());
    }

    /**
     * Inflates nothing and leaves titleView unset, so setTitle needs an instance built through one
     * of the other two constructors.
     */
    public MetaViewHeader(Context context, AttributeSet attrset, int defStyle) {
        super(context, attrset, defStyle);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }
}
