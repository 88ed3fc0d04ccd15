/*
 * Opens a 24-hour time picker that always starts at the current time, stores it on the owner and
 * reports the choice through the owner's timeSetListener.
 */
package app.document.view;

import android.app.TimePickerDialog;
import android.view.View;

import java.util.Calendar;
import java.util.Locale;

public class TimePickerOpener implements View.OnClickListener {
	public final DateTimeComboView owner;
	
	public TimePickerOpener(DateTimeComboView owner) {
		this.owner = owner;
	}
	
	@Override
	public void onClick(View v) {
		// Any time already chosen is not used as the start.
		Calendar calendar = Calendar.getInstance(Locale.getDefault());
		this.owner.timePicker = new TimePickerDialog(owner.getContext(), owner.timeSetListener, 
				calendar.get(Calendar.HOUR_OF_DAY), 
				calendar.get(Calendar.MINUTE), true);
		this.owner.timePicker.show();
	}
}
