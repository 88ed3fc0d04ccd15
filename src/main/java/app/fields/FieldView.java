/*
 * The contract shared by the form field widgets, with values passed as strings. setEditing stores
 * the editing state, while setEditingStyle applies the matching enabled and click behaviour.
 * notifyObserver reports the current value to the observer set by setObserver, together with the
 * model from setFieldModel.
 */
package app.fields;

import app.model.MetaField;

public interface FieldView {

	void notifyObserver();
	void setTextColor(int color);
	void setEditing(boolean editing);
	void setEditingStyle(boolean editing);
	void setObserver(FieldObserver observer);
	void setValue(String value);
	String getValue();
	void setFieldModel(MetaField field);
	void setHintText(String hintText);
	void setReadonly(boolean readonly);
	void setIsMixedText(boolean b);
}
