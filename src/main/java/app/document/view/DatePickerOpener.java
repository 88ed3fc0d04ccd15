/*
 * Opens a date picker for a DateTimeFieldView, starting on the owner's chosen date if it has one
 * and on today otherwise. The dialog is stored on the owner so the owner's date listener can
 * dismiss it.
 */
package app.document.view;

import android.app.DatePickerDialog;
import android.view.View;

import java.util.Calendar;
import java.util.Locale;

public class DatePickerOpener implements View.OnClickListener {
	public final DateTimeFieldView owner;
	
	public DatePickerOpener(DateTimeFieldView owner) {
		this.owner = owner;
	}
	
	@Override
	public void onClick(View v) {
		Calendar calendar = Calendar.getInstance(Locale.getDefault());
		
		// Only the year, month and day are read, so the shared selectedCalendar is not changed
		// here.
		if(owner.selectedCalendar != null) calendar = owner.selectedCalendar;
		
		owner.datePickerDialog = new DatePickerDialog(owner.getContext(), owner.dateSetListener, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
		owner.datePickerDialog.show();
	}
}
