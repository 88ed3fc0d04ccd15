package app.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import app.model.pages.ElementData;

/**
 * Section cell created from XML through the two-argument constructor. setSection gives it the
 * placeholder frame (with its own view id) that FlexibleViewContainer shows a child view in.
 */
public class SectionCellView extends LinearLayout {
    public ElementData section;
    public FrameLayout placeholder;


    public SectionCellView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSection(ElementData section) {
        this.section = section;
        if (this.placeholder == null) {
            this.placeholder = new FrameLayout(getContext());
            this.placeholder.setId(View.generateViewId());
            addView(this.placeholder, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
    }

    public void setRowIndex(int rowIndex) {

    }

    public void setColIndex(int colIndex) {

    }
}
