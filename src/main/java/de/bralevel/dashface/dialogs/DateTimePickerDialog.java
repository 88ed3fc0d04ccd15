package de.bralevel.dashface.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

import de.infonova.ifas.R;

import java.util.Calendar;

/**
 * Dialog that edits a date and a time in one Calendar and reports it when OK is pressed.
 */
public class DateTimePickerDialog extends AlertDialog implements DialogInterface.OnClickListener,
    DatePicker.OnDateChangedListener, TimePicker.OnTimeChangedListener {

  /**
   * The callback to notify after the user confirmed the date and time.
   */
  public final OnDateTimeSetListener listener;

  /**
   * The calendar for holding the date and time.
   */
  public final Calendar calendar;

  public final DatePicker datePicker;
  public final TimePicker timePicker;

  /**
   * Create a new date picker dialog
   *
   * @param context The context the dialog is to run in.
   * @param listener The callback to be invoked when the date is selected.
   */
  public DateTimePickerDialog(final Context context, final OnDateTimeSetListener listener) {
    super(context);

    final LayoutInflater inflater = LayoutInflater.from(context);
    final View view = inflater.inflate(R.layout.datetimepicker, null);

    // set button
    setView(view);
    setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), this);
    setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), this);

    // init calendar
    this.listener = listener;
    // Starts at the current moment. Seconds and milliseconds are never changed afterwards, because
    // the setters below only touch year through minute.
    calendar = Calendar.getInstance();

    // set date
    datePicker = view.findViewById(R.id.datePicker1);
    datePicker
        .init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
            calendar.get(Calendar.DATE), this);

    // set time
    timePicker = view.findViewById(R.id.timePicker1);
    timePicker.setOnTimeChangedListener(this);
  }

  /**
   * Set the time pick to 24 hour view
   */
  public void use24HourView() {
    timePicker.setIs24HourView(true);
  }

  /**
   * On button click
   */
  @Override
  public void onClick(final DialogInterface dialog, final int which) {
    switch (which) {
      case BUTTON_POSITIVE:
        if (listener != null) {
          // The same Calendar instance is passed on every confirm, so a listener holding the
          // reference sees later edits.
          listener.onDateTimeSet(calendar);
        }
        break;

      case BUTTON_NEGATIVE:
        cancel();
        break;
    }
  }

  @Override
  public void onTimeChanged(final TimePicker view, final int hourOfDay, final int minute) {
    // Keeps the date and replaces only the hour and minute.
    calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
        calendar.get(Calendar.DATE), hourOfDay, minute);
  }

  @Override
  public void onDateChanged(final DatePicker view, final int year, final int monthOfYear,
      final int dayOfMonth) {
    // monthOfYear is zero-based as in Calendar, e.g. 0 for January. The hour and minute are kept.
    calendar.set(year, monthOfYear, dayOfMonth, calendar.get(Calendar.HOUR_OF_DAY),
        calendar.get(Calendar.MINUTE));
  }

  /**
   * Date picker callback
   */
  public interface OnDateTimeSetListener {
    void onDateTimeSet(Calendar calendar);
  }
}
