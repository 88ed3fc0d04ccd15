/*
 * Writes the date picked in a DatePickerDialog into a TextField, using the date_format string
 * resource, then notifies the field's observer. TextField parses DATE text with the same pattern,
 * so reopening the picker starts at this date.
 */
package app.fields;

import android.app.DatePickerDialog;
import android.widget.DatePicker;

import de.infonova.ifas.R;

import app.util.AppUtils;

import java.util.Calendar;

public class DateSetCallback implements DatePickerDialog.OnDateSetListener {
    public final TextField textField;
    public DateSetCallback(TextField textField) {
        this.textField = textField;
    }
    @Override
    public void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
        // This starts from now; set changes only the year, month and day. The picker's month is
        // 0-based like Calendar's, so it is passed through unchanged.
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, monthOfYear, dayOfMonth);
        textField.setText(AppUtils.formatCalendar(calendar, (String)textField.getContext().getText(R.string.date_format)));
        textField.notifyObserver();
    }
}
