/*
 * Forwards a search request from TextInputDialog to the row that holds the field. It passes the
 * field's model name and the row id along with the search arguments. Nothing happens when the
 * field has no observer or the row has no onFieldChangedListener.
 */
package app.fields;

import app.aggregation2.MultiColumnRow;
import app.aggregation2.RowFieldObserver;
import ui.callbacks.ValueListener;

public class SearchCallback implements ValueListener {
    public final TextField textField;

    public SearchCallback(TextField textField) {
        this.textField = textField;
    }

    @Override
    public void onValue(String fieldValue, String type, int onEmptySearchBehaviour) {
        if  (textField.observer != null) {
            // The observer is cast to RowFieldObserver, and model must be set whenever an observer
            // is present.
            String fieldName = textField.model.name;
            MultiColumnRow row = ((RowFieldObserver) textField.observer).row;
            if (row.onFieldChangedListener != null) {
                row.onFieldChangedListener.onFieldAction(fieldValue, type, onEmptySearchBehaviour,
                    fieldName, row.getRowId());
            }
        }
    }
}
