package app.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import app.model.pages.ElementData;

/**
 * Section cell created from XML through the two-argument constructor.
 */
public class SectionCellView extends LinearLayout {


    public SectionCellView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSection(ElementData section) {

    }

    public void setRowIndex(int rowIndex) {

    }

    public void setColIndex(int colIndex) {

    }
}
