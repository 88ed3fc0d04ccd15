/*
 * Base fragment that gives each listed BridgeCallback method an empty body, so a subclass
 * overrides only the callbacks it handles and every other callback from the bridge is ignored.
 */
package app.fragment.base;

import app.scripting.BridgeCallback;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public abstract class CallbackFragment extends SectionFragment implements BridgeCallback {

	/**
	 * Save, delete and refresh flags, and the save, delete and print permissions further down,
	 * change nothing unless a subclass overrides them.
	 */
	@Override public void onSaveFlag(Boolean flag) {}
	@Override public void clearRowBackground(String rowId) {}
	/**
	 * Styling requests for cells, rows and sublists have no visible effect in a fragment that
	 * keeps these defaults.
	 */
	@Override public void highlightCellWithColor(String cellId, int row, String color) {}
	/**
	 * Results delivered for callbackId are dropped unless overridden.
	 */
	@Override public void onArrayValue(String callbackId, Boolean answer, JSONArray results) {}
	@Override public void setRowBackgroundColor(String rowId, String color) {}
	@Override public void highlightSublistCellWithColor(String rowId, String cellId, int columnIndex, String color) {}
	@Override public void highlightSublistRowWithColor(String rowId, String cellId, String color) {}
	@Override public void setSectionHeader(String sectionId, String title, Map<String, Object> attributes) {}
	/**
	 * createIfNotExist is ignored here; any row creation has to come from an override.
	 */
	@Override public void setRowValue(String rowId, String value, Map<String, Object> attributes, boolean createIfNotExist) {}
	/**
	 * Declared to throw JSONException so that overrides parsing the columns can let it
	 * propagate. This default never throws.
	 */
	@Override public void setColumnAttributes(String first, String rowId, JSONArray columns) throws JSONException {}
	@Override public void setFieldValue(String fieldId, String value, boolean flag) {}
	@Override public void setDependingFields(String rowId, List<String> fields) {}
	@Override public void setRowEditable(String rowId, boolean editable) {}
	/**
	 * Visibility, editability and scrolling requests from scripts leave the sections and rows
	 * unchanged by default.
	 */
	@Override public void setSectionVisible(String sectionId, boolean visible, boolean animated) {}
	@Override public void onSaveIfEditing() {}
	@Override public void onBoolSet(Boolean value) {}
	@Override public void setColumnHeaderText(String rowId, String text) {}
	@Override public void setCanDeleteObject(String listId, String objectId, boolean canDelete) {}
	@Override public void setRowVisible(String rowId, boolean visible, boolean animated) {}
	@Override public void onDeleteFlag(Boolean flag) {}
	@Override public void onSaveAllowed(boolean value) {}
	/**
	 * Edit and delete requests from the bridge are ignored by default.
	 */
	@Override public void onEditRequested() {}
	@Override public void flashRow(String rowId) {}
	@Override public void onDeleteAllowed(boolean value) {}
	@Override public void onDeleteRequested() {}
	@Override public void scrollToRow(String rowId) {}
	@Override public void onRefreshFlag(boolean refresh) {}
	@Override public void animateRefresh() {}
	@Override public void setPrintAllowed(boolean allowed) {}
	/**
	 * With this default, a script's request to close the view does nothing.
	 */
	@Override public void closeView() {}
	@Override public void performRowClick(String rowId) {}
	@Override public void setMultiColumnText(String rowId, int column, String text) {}
	@Override public void onIdle() {}
}
