/*
 * Handles a tap on a single-choice list item. It writes the chosen option's value into the
 * TextField, closes the dialog, and then notifies the field's observer.
 */
package app.fields;

import android.content.DialogInterface;

import app.model.MetaFieldOption;

import java.util.List;

public class ListItemClickCallback implements DialogInterface.OnClickListener {
    public final TextField textField;
    public final List items;

    public ListItemClickCallback(TextField textField, List items){
        this.textField = textField;
        this.items = items;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // An index outside the list is ignored, and the dialog stays open.
        if (items != null && items.size() > which) {
            textField.setText( ((MetaFieldOption) items.get(which)).getValue());
            dialog.dismiss();
            textField.notifyObserver();
        }
    }
}
