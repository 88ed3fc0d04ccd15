package app.aggregation;

import android.widget.LinearLayout;

import app.aggregation2.DetailRow;
import app.aggregation2.MultiColumnRow;
import app.model.MetaObject;
import app.model.MetaObject2;
import app.model.ViewDefinition;
import app.views.SectionHeaderView;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Detail view with lists (DETAIL_WITH_LIST): a section with a SubViewId shows the records of that
 * sub view that refer to the selection, below the section's own rows. A tapped record opens its
 * own view.
 */
public class SublistFragment extends MetaViewDetailFragment {

	/** The records shown per sub view id; a deleted record is taken out of its list. */
	public final Map<String, List<MetaObject2>> sublists = new LinkedHashMap<>();
	/** The rows of each sub view by record key, so a reload replaces them. */
	public final Map<String, Map<String, DetailRow>> sublistRows = new HashMap<>();

	@Override
	public void onLayoutRendered() {
		super.onLayoutRendered();
		refreshLists();
	}

	/**
	 * Searches every sub view again with the selection's key as filter and shows the results.
	 * A new, unsaved selection has no records below it yet.
	 */
	public void refreshLists() {
		if (sections == null || selection == null || selection.isNew || config == null)
			return;
		repository.loadTemplates();
		repository.loadViews();
		String filterValue = repository.getSearchValue(selection, config.getMetaObjectId());
		for (final SectionHeaderView section : sections) {
			final String subViewId = section.getSubViewId();
			if (subViewId == null || subViewId.length() == 0)
				continue;
			final ViewDefinition subView = repository.views.get(subViewId);
			if (subView == null)
				continue;
			Map<String, String> params = new LinkedHashMap<>();
			params.put("", "");
			if (filterValue != null)
				params.put("filter", filterValue);
			app.mobile.client.task.search.SearchTask task = new app.mobile.client.task.search.SearchTask(getActivity(), params, subView, 0);
			task.listener = (results, isOnline, totalElems) -> {
				if (results != null)
					showList(section, subView, results);
			};
			task.start();
		}
	}

	/**
	 * Replaces the rows of a sub view with one row per record, placed right after the section's
	 * own rows.
	 */
	public final void showList(SectionHeaderView section, ViewDefinition subView, List<MetaObject2> records) {
		String subViewId = section.getSubViewId();
		sublists.put(subViewId, records);
		Map<String, DetailRow> old = sublistRows.remove(subViewId);
		if (old != null)
			for (DetailRow row : old.values())
				if (row.getParent() != null)
					((LinearLayout) row.getParent()).removeView(row);
		if (container == null || getActivity() == null)
			return;
		repository.loadTemplates();
		MetaObject template = repository.templates.get(subView.getMetaObjectId());
		int index = container.indexOfChild(section) + 1;
		for (DetailRow row : section.getRows())
			if (row.getParent() == container)
				index = Math.max(index, container.indexOfChild(row) + 1);
		Map<String, DetailRow> rows = new HashMap<>();
		for (final MetaObject2 record : records) {
			Map<String, Object> def = subView.resolveDefinition(record.dataFields,
					template != null ? template : repository.templates.get(record.metaObjectId));
			DetailRow row = def == null ? null : subView.getRowView(def, 0);
			if (row == null)
				continue;
			if (record.primaryKey != null)
				rows.putIfAbsent(record.primaryKey, row);
			row.setOnClickListener(v -> {
				application.currentFragment = this;
				application.getDataStore().store.onSelectItem(subView, record, this, false);
			});
			container.addView(row, index++, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		}
		sublistRows.put(subViewId, rows);
	}

	/**
	 * The row showing the record with the given key in a sub view, or null.
	 */
	public final DetailRow findSublistRow(String sublistId, String objectId) {
		Map<String, DetailRow> rows = sublistRows.get(sublistId);
		return rows == null || objectId == null ? null : rows.get(objectId);
	}

	@Override
	public void highlightSublistRowWithColor(String sublistId, String rowId, String color) {
		DetailRow row = findSublistRow(sublistId, rowId);
		if (row != null)
			row.setBackgroundColor(color);
	}

	@Override
	public void highlightSublistCellWithColor(String sublistId, String rowId, int columnIndex, String color) {
		DetailRow row = findSublistRow(sublistId, rowId);
		if (row instanceof MultiColumnRow)
			((MultiColumnRow) row).setColumnTextColor(columnIndex, color);
		else if (row != null)
			row.setBackgroundColor(color);
	}

	@Override
	public void setCanDeleteObject(String listId, String objectId, boolean canDelete) {
		List<MetaObject2> records = sublists.get(listId);
		if (records != null)
			for (MetaObject2 record : records)
				if (record.primaryKey != null && record.primaryKey.equals(objectId))
					record.canDelete = canDelete;
		DetailRow row = findSublistRow(listId, objectId);
		if (row instanceof MultiColumnRow)
			((MultiColumnRow) row).setDeleteState(canDelete, canDelete);
	}
}
