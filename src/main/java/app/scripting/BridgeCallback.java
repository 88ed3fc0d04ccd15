package app.scripting;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * What a page script changes in the detail view it runs in (ScriptBridge.pageView). The names are
 * the ones the detail view (MetaViewDetailFragment) implements; the script-side names they serve
 * are given beside each.
 */
public interface BridgeCallback {
    /** setCanSave */
    void onSaveFlag(Boolean flag);
    /** setRowDefaultColor */
    void clearRowBackground(String rowId);
    /** highlightCellWithColor */
    void highlightCellWithColor(String cellId, int row, String color);
    /** onMessageAnswered */
    void onArrayValue(String callbackId, Boolean answer, JSONArray results);
    /** highlightRowWithColor */
    void setRowBackgroundColor(String rowId, String color);
    /** highlightSublistCellWithColor */
    void highlightSublistCellWithColor(String rowId, String cellId, int columnIndex, String color);
    /** highlightSublistRowWithColor */
    void highlightSublistRowWithColor(String rowId, String cellId, String color);
    /** setSectionText */
    void setSectionHeader(String sectionId, String title, Map<String, Object> attributes);
    /** setRowValue */
    void setRowValue(String rowId, String value, Map<String, Object> attributes, boolean createIfNotExist);
    /**
     * setRowColumns. Only this method declares a checked exception, so callers must handle
     * JSONException.
     */
    void setColumnAttributes(String first, String rowId, JSONArray columns) throws JSONException;
    /** setFieldValue */
    void setFieldValue(String fieldId, String value, boolean flag);
    void setDependingFields(String rowId, List<String> fields);
    /** setRowEditable */
    void setRowEditable(String rowId, boolean editable);
    /** changeSectionVisibility */
    void setSectionVisible(String sectionId, boolean visible, boolean animated);
    /** triggerSave */
    void onSaveIfEditing();
    /** setCanEdit */
    void onBoolSet(Boolean value);
    /** setColumnHeader */
    void setColumnHeaderText(String rowId, String text);
    /** setCanDeleteObject */
    void setCanDeleteObject(String listId, String objectId, boolean canDelete);
    /** changeRowVisibility */
    void setRowVisible(String rowId, boolean visible, boolean animated);
    /** setCanDelete */
    void onDeleteFlag(Boolean flag);
    /** onSaveScriptCompleted */
    void onSaveAllowed(boolean value);
    /** triggerEdit */
    void onEditRequested();
    /** startBlinkAnimation */
    void flashRow(String rowId);
    /** onDeleteScriptCompleted */
    void onDeleteAllowed(boolean value);
    /** triggerDelete */
    void onDeleteRequested();
    /** scrollToRow */
    void scrollToRow(String rowId);
    void onRefreshFlag(boolean refresh);
    /** animateView */
    void animateRefresh();
    void setPrintAllowed(boolean allowed);
    /** popCurrentView */
    void closeView();
    void performRowClick(String rowId);
    void setMultiColumnText(String rowId, int column, String text);
    /** finishedOnCreateView */
    void onIdle();
}
