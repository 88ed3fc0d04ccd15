/*
 * Copies the text confirmed in a TextInputDialog into the TextField, then notifies the field's
 * observer of the new text.
 */
package app.fields;

import android.widget.EditText;

import app.ui.dialog.TextInputDialog;

public class EditTextCallback implements TextInputDialog.TextInputListener {
    public final TextField textField;
    public EditTextCallback(TextField textField){
        this.textField = textField;
    }

    @Override
    public void onTextEntered(EditText input, String value) {
        textField.setText(value);
        textField.notifyObserver();
    }
}
