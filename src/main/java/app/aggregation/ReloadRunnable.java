/*
 * Runnable that, when run, selects in the given calendar fragment's calendar view the day of month
 * of the fragment's selected date.
 */
package app.aggregation;

import java.util.Calendar;

public class ReloadRunnable implements Runnable {

    public final CalendarFragment fragment;

    public void run()
    {
        fragment.calendarView.selectDay(fragment.selectedDate.get(Calendar.DAY_OF_MONTH));
    }

    public ReloadRunnable(CalendarFragment fragment)
    {
        this.fragment = fragment;
    }
}
