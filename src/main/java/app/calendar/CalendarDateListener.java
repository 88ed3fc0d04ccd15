/*
 * Applies a date chosen in a date picker to the calendar view. setMonth resets the shared month
 * Calendar to day 1, so the chosen day is taken from the dayOfMonth argument and passed to
 * selectDay after the refresh.
 */
package app.calendar;

import android.app.DatePickerDialog;
import android.widget.DatePicker;

import de.bralevel.dashface.views.calendar.CalendarView;

public class CalendarDateListener implements DatePickerDialog.OnDateSetListener {

	public final CalendarView calendarView;

	public CalendarDateListener(CalendarView calendarView) {
		this.calendarView = calendarView;
	}

	@Override
	public void onDateSet(DatePicker datePicker, int year, int monthOfYear,
		int dayOfMonth) {
		calendarView.month.set(year, monthOfYear, dayOfMonth);
		calendarView.adapter.setMonth(calendarView.month);
		calendarView.refreshCalendar();
		calendarView.selectDay(dayOfMonth);
	}
}
