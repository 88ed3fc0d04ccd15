/*
 * Builds row views for a list from per-position data maps. createRow reads the class and
 * attributes of the first row of the first section, creates a DetailRow of that class, binds the
 * attributes and reports the row through onRowCreated, giving multi-column rows the position's
 * template model first. Missing data yields a plain TextDetailCell in the default style instead.
 */
package app.fragment.base;

import android.os.Bundle;
import android.widget.LinearLayout;

import app.aggregation.ObjectListFragment;
import app.aggregation2.DetailRow;
import app.aggregation2.MultiColumnRow;
import app.aggregation2.TextDetailCell;
import app.model.MetaObject;
import app.model.enums.CellStyle;

import java.util.List;
import java.util.Map;

public abstract class RowListFragment extends ObjectListFragment {
	public CellStyle defaultStyle;
	public boolean hasRows;
	public LinearLayout container;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		defaultStyle = CellStyle.DEFAULT;
		setHasOptionsMenu(true);
	}

	/**
	 * Expected shape: {sections: [{rows: [{class, attributes}]}]}; only index 0 of each list is
	 * read.
	 */
	public DetailRow createRow(final int position) {

		final Map<String, Object> data = getRowData(position);
		if(data == null) {
			TextDetailCell tdc = new TextDetailCell();
			// With a container the fallback cell is inflated into it; without one, only its style
			// is set.
			if(container != null) tdc.inflateRow(defaultStyle, container);
			else tdc.setStyle(defaultStyle);
			return tdc;
		}
		List<Map<String, Object>> sections = ((List<Map<String, Object>>) data.get("sections"));
		if (sections != null && sections.size() != 0) {

			Map<String, Object> section = sections.get(0);

			if(section != null) {
				List<Map<String, Object>> rows = (List<Map<String, Object>>) section.get("rows");
				if(rows != null && rows.size() > 0) {
					Map<String, Object> rowBox = rows.get(0);
					if(rowBox != null) {
						String rowClassName = (String)rowBox.get("class");
						DetailRow row = DetailRow.createRow(rowClassName);
						if(row != null) {
							if(row instanceof MultiColumnRow) {
								MetaObject rowTemplate = getTemplateModel(position);
								((MultiColumnRow) row).setTemplateModel(rowTemplate);
							}
							Map<String, Object> rowAttributes = (Map<String, Object>) rowBox.get("attributes");
							// Rows inflate asynchronously, so a TextDetailCell is reported to
							// onRowCreated only from its inflate-finished callback; other row
							// types are reported at once.
							row.setInflateAsync(true);
							row.bindFields(rowAttributes);
							if(row instanceof TextDetailCell) {
								((TextDetailCell)row).setInflateFinishedCallback(() -> {
									onRowCreated(position, row);
								});
							} else {
								onRowCreated(position, row);
							}
							return row;
						}
					}
				}
			}

		}
		// Reached when sections, the first section, its rows, the row box or a known row class is
		// missing; unlike the null-data case, this cell is never inflated into container.
		TextDetailCell tdc = new TextDetailCell();
		tdc.setStyle(defaultStyle);
		return tdc;
	}

	public abstract MetaObject getTemplateModel(int position);

	/**
	 * Returns null unless overridden, so every row is then the fallback cell.
	 */
	public Map<String, Object> getRowData(int position) {
		return null;
	}

	public abstract void onRowCreated(final int position, DetailRow row);

}
