/*
 * Linear layout that carries the SectionData of the page it shows; setPage only stores it and
 * getPage returns it.
 */
package app.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import app.model.pages.SectionData;

public class PageView extends LinearLayout {
    public SectionData page;

    public PageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPage(SectionData sectionData) {
        this.page = sectionData;
    }

    public SectionData getPage() {
        return page;
    }


}
