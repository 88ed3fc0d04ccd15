/*
 * Lays out one document page as a scrolling table. Each grid row of the page model becomes a
 * TableRow. Each section in that row, in the order getSortedGridYRows returns, becomes a
 * SectionView that is also collected in sectionViews in row-by-row order.
 */
package app.document.view;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;

import de.bralevel.dashface.models.document.DocumentPageModel;
import de.bralevel.dashface.models.document.DocumentSectionModel;

import java.util.ArrayList;
import java.util.List;

public class PageView extends ScrollView {
	
	public DocumentPageModel page;
    public List<SectionView> sectionViews;
    
    public List<SectionView> getSectionView() {
    	return sectionViews;
    }

	public DocumentPageModel getPageModel() {
		return page;
	}
	
	public PageView(Context context, DocumentPageModel page) {
		super(context);
		
		this.page = page;
        
		sectionViews = new ArrayList<>();
        
        final TableLayout.LayoutParams tableParams = new TableLayout.LayoutParams(
                TableLayout.LayoutParams.FILL_PARENT,
                TableLayout.LayoutParams.WRAP_CONTENT);
        
        // Zero width with weight 1 makes the cells of a row share its width equally, so three
        // sections in one row each get a third.
        TableRow.LayoutParams cellParams = new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 1f);
        TableLayout table = new TableLayout(getContext());
        table.setLayoutParams(tableParams);
        table.setStretchAllColumns(true);

        // A ScrollView takes one direct child, so every row goes into this single table.
        addView(table, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

        for (int y = 0; y < page.getGridYCount(); ++y) {
        	
        	TableRow row = new TableRow(getContext());
        	row.setLayoutParams(cellParams);
        	table.addView(row, tableParams);

            for (DocumentSectionModel section : page.getSortedGridYRows(y)) {

                SectionView sectionView = new SectionView(getContext(), section);
                sectionViews.add(sectionView);

                row.addView(sectionView, cellParams);
            }
        }
	}
}
