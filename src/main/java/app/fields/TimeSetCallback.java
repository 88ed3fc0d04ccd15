/*
 * Writes the time picked in a TimePickerDialog into a TextField as 24-hour HH:mm text, then
 * notifies its observer. The calendar starts from the current date, and only the hour and minute
 * appear in the output.
 */
package app.fields;

import android.app.TimePickerDialog;
import android.widget.TimePicker;

import app.util.AppUtils;

import java.util.Calendar;

public class TimeSetCallback implements TimePickerDialog.OnTimeSetListener {
    public final TextField textField;
    public TimeSetCallback(TextField textField) {
        this.textField = textField;
    }
    @Override
    public void onTimeSet(TimePicker timePicker, int hour, int minute) {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);
        cal.set(Calendar.SECOND, 0);
        textField.setText(AppUtils.formatCalendar(cal, "HH:mm"));
        textField.notifyObserver();
    }
}
