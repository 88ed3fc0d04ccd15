/*
 * Applies the current editing mode to every section and its rows, deciding which ones are shown. A
 * whole section is hidden when scripting hid it, or when editing a cached selection and the
 * section has a sub-view. Otherwise rows that do not allow editing in the current mode or were
 * hidden by scripting are hidden, and the rest are shown in order through the section's
 * visible-row list. A section with no rows left is still shown if it has a sub-view id.
 */
package app.fragment.base;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import app.aggregation2.DetailRow;
import app.aggregation2.MultiColumnRow;
import app.views.SectionHeaderView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class SectionFragment extends ContentFragment {

	public List<SectionHeaderView> sections = new ArrayList();
	public LinearLayout container;
	public boolean editing;

	public void refreshSections() {

		if(sections == null) {
			return;
		}
		for (SectionHeaderView section : sections) {
			List<DetailRow> editableRows = new ArrayList<>();
			final boolean editing = this.editing;
			boolean allRowsReadOnly = false;
			// Needs selection to be set; a cached object with a non-empty sub-view id hides the
			// section only while editing.
			if(selection.IsCached && section.subViewId != null && section.subViewId.length() > 0 && editing){
				allRowsReadOnly = true;
			}
			if (allRowsReadOnly || section.invisibleFromScripting) {
				section.setVisibility(View.GONE);
				// The visible-row list is emptied, so the rows are inserted again in order when
				// the section shows later.
				section.getVisibleRows().clear();
				for (DetailRow row : section.getRows()) {
					row.setVisibility(View.GONE);
				}
				continue;
			} else {
				for (DetailRow row : section.getRows()) {
					// filter all non editable and visible rows
					if (row.allowsEdit(editing) && !row.invisibleFromScripting) {
						editableRows.add(row);
					} else {
						if (section.getVisibleRows().contains(row))
							section.getVisibleRows().remove(row);
						row.setVisibility(View.GONE);
						continue;
					}
				}
			}

			// if editableRows is 0 but there's a subView, we have to show the section header anyway
			boolean hasHiddenSubView = section.getSubViewId() != null;
			int pos = 0;
			if (editableRows.size() > 0 || hasHiddenSubView) {
				section.setVisibility(View.VISIBLE);
				for (DetailRow row : section.getRows()) {
					boolean hasEditRows = editing;
					if (row instanceof MultiColumnRow) {
						// Multi-column rows edit only if the section itself is editable; other
						// rows follow the fragment's mode.
						row.setEditing(editing && section.sectionIsEditable);
						hasEditRows = editing && section.sectionIsEditable;
					} else {
						row.setEditing(editing);
					}
					row.setEditingStyle(hasEditRows);
					if (!editableRows.contains(row)) {
						if (section.getVisibleRows().contains(row))
							section.getVisibleRows().remove(row);
						row.setVisibility(View.GONE);
					} else {
						if (!section.getVisibleRows().contains(row)) {
							// pos is the row's index among shown rows; if the visible list is
							// shorter, null placeholders pad it so add(pos, row) stays in range.
							// E.g. size 1 and pos 3 add two nulls, giving size 3, then the row
							// goes in at index 3.
							if(pos >= section.getVisibleRows().size()){
								int addCount = pos - section.getVisibleRows().size();
								section.getVisibleRows().addAll(Collections.<DetailRow>nCopies(addCount, null));
							}
							section.getVisibleRows().add(pos, row);
							row.setVisibility(View.VISIBLE);
						}
						pos++;
					}
					// The row's stored background color is applied again after setEditingStyle, so
					// it is the last color set.
					if(row.getBackgroundColor() != null) {
						row.setBackgroundColor(row.getBackgroundColor());
					}
				}
			} else {
				section.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// sections is a public field that may have been set to null; it is recreated empty here.
		if (sections == null) sections = new ArrayList<SectionHeaderView>();
	}
}
