package app.document.view;

import android.view.View;

import java.util.ArrayList;

/**
 * Long tap on a time field: clears the shown time and the field's value.
 */
public class ClearValueListener implements View.OnLongClickListener {
	public final DateTimeComboView owner;

	public ClearValueListener(DateTimeComboView owner) {
		this.owner = owner;
	}

	@Override
	public boolean onLongClick(View v) {
		this.owner.selectedTime = null;
		this.owner.timeText.setText("");
		this.owner.fieldModel.setSelectedValues(new ArrayList<String>());
		return true;
	}
}
