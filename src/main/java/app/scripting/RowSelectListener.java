/*
 * Listener for row selection, item actions, value and pair changes, and create permission.
 */
package app.scripting;

public interface RowSelectListener {
    void onRowSelected(String id);
    void onItemAction(String action, int id, String value);
    void onValueChanged(String key, Boolean flag, Object value);
    void onPairChanged(String key, String value);
    void onCanCreateChanged(boolean canCreate);
}
