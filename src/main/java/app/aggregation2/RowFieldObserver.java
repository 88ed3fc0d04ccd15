package app.aggregation2;

import app.model.MetaField;
import app.fields.FieldObserver;

/**
 * Field observer class that is attached to column fields of the row and forwards changes to the
 * row's field change listener.
 */
public class RowFieldObserver implements FieldObserver
{
    public final MultiColumnRow row;

    @Override
    public void onValueChanged(MetaField field, String newValue)
    {
        if (row.onFieldChangedListener != null) {
            row.onFieldChangedListener.onFieldChanged(row, field, newValue);
        }
    }

    public RowFieldObserver(MultiColumnRow row)
    {
        this.row = row;
    }
}
