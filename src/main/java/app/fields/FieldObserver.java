package app.fields;

import app.model.MetaField;

/**
 * Told by a field widget when its value changes. The fields shown cast it to RowFieldObserver.
 */
public interface FieldObserver {
    void onValueChanged(MetaField field, String newValue);
}
