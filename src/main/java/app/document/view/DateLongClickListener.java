package app.document.view;

import android.view.View;

import java.util.ArrayList;

/**
 * Long tap on a date field: clears the shown date and the field's value.
 */
public class DateLongClickListener implements View.OnLongClickListener {
	public final DateTimeFieldView owner;

	public DateLongClickListener(DateTimeFieldView owner) {
		this.owner = owner;
	}

	@Override
	public boolean onLongClick(View v) {
		this.owner.selectedCalendar = null;
		this.owner.valueText.setText("");
		this.owner.fieldModel.setSelectedValues(new ArrayList<String>());
		return true;
	}
}
