/*
 * Shows a time-of-day field of a document. The field model's first stored value is displayed on
 * creation, and a picked time is kept in selectedTime and shown as HH:mm:ss. clearValues writes
 * that time back into the model's selected values. Click and long-click handling go to
 * TimePickerOpener and ClearValueListener, each handed this view.
 */
package app.document.view;

import android.app.TimePickerDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.widget.TextView;
import android.widget.TimePicker;

import app.util.AppUtils;

import de.bralevel.dashface.models.document.DocumentFieldModel;
import de.infonova.ifas.R;

import java.util.Calendar;

public class DateTimeComboView extends DocumentFieldView {

    public TextView timeText;
    public TimePickerDialog timePicker;
    public Calendar selectedTime;

    /**
     * Builds the picked time on today's date with seconds set to zero, so picking 14:05 shows
     * "14:05:00". timePicker must be assigned before this runs, since it is dismissed here.
     */
    public final TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {

        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
            calendar.set(Calendar.MINUTE, minute);
            calendar.set(Calendar.SECOND, 0);
            selectedTime = calendar;
            timeText.setText(AppUtils.formatCalendar(calendar, "HH:mm:ss"));
            timePicker.dismiss();
        }
    };

    public DateTimeComboView(Context context, DocumentFieldModel fieldModel) {
        super(context, fieldModel);

        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.document_field_date_time_combo_view, this, true);

        timeText = (TextView) findViewById(R.id.textView2);

        // Only the first selected value is shown; an empty list leaves the layout's own text in
        // place.
        if (this.fieldModel.getSelectedValues().size() >= 1) {
            timeText.setText(this.fieldModel.getSelectedValues().get(0));
        }

        setOnClickListener(new TimePickerOpener(this));
        setOnLongClickListener(new ClearValueListener(this));

        super.render();
    }

    @Override
    public boolean hasValue() {
        return !timeText.getText().equals("");
    }

    @Override
    public void clearValues() {
        String lastTimeValue = "";
        if (fieldModel.getSelectedValues().size() >= 1) {
            lastTimeValue = fieldModel.getSelectedValues().get(0);
        }

        super.clearValues();

        // After the superclass call one value is appended: the picked time if one was set,
        // otherwise the value that was first before the call, or an empty string when there was
        // none.
        String timeValue = lastTimeValue;
        if (selectedTime != null) {
            timeValue = AppUtils.formatCalendar(selectedTime, "HH:mm:ss");
        }

        fieldModel.getSelectedValues().add(timeValue);
    }
}
