/*
 * Writes the date and time picked in a DateTimePickerDialog into a TextField, then notifies its
 * observer. The last_update_date_format pattern used here is the one TextField uses to parse
 * non-DATE, non-TIME text, so reopening the picker starts at this value.
 */
package app.fields;

import android.content.Context;

import de.bralevel.dashface.dialogs.DateTimePickerDialog;
import de.infonova.ifas.R;

import app.util.AppUtils;

import java.util.Calendar;

public class DateTimeSelectedCallback implements DateTimePickerDialog.OnDateTimeSetListener{
    public final TextField textField;
    public final Context context;
    public DateTimeSelectedCallback(TextField textField, Context context){
        this.textField = textField;
        this.context = context;
    }
    @Override
    public void onDateTimeSet(Calendar calendar) {
        textField.setText(AppUtils.formatCalendar(calendar, (String)context
            .getText(R.string.last_update_date_format)));
        textField.notifyObserver();
    }
}
