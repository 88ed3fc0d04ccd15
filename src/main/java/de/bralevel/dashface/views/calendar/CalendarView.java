/*
 * Month calendar view with a title showing the month, previous and next buttons, and a day grid
 * filled by CalendarAdapter. Navigation changes month in place, passes it to the adapter and calls
 * refreshCalendar, which reports the month through the delegate's onEndChanged. Tapping a day, or
 * calling selectDay, highlights that cell and reports a copy of month set to that day through
 * onStartChanged, then calls onReset. The delegate must be set before any navigation or selection,
 * because these call it without a null check.
 */
package de.bralevel.dashface.views.calendar;

import android.app.DatePickerDialog;
import android.content.Context;
import android.os.Handler;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.bralevel.dashface.DashfaceApplication;
import de.bralevel.dashface.RootViewActivity;
import de.infonova.ifas.R;

import ui.callbacks.CalendarListener;

import app.calendar.CalendarAdapter;
import app.calendar.CalendarDateListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class CalendarView extends LinearLayout {
    /**
     * Current month, edited in place by the navigation buttons. Its year, month and day also seed
     * the date picker.
     */
    public Calendar month;
    public final CalendarAdapter adapter;
    public CalendarListener delegate;
    /**
     * The highlighted cell, cleared before another is highlighted, so at most one cell shows as
     * selected.
     */
    public View selectedView;
    public GridView gridView;

    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater myInflater = LayoutInflater.from(DashfaceApplication.instance);
        View root = myInflater.inflate(R.layout.calendar, this, true);

        month = Calendar.getInstance();
        ArrayList<Date> items = new ArrayList<Date>();
        adapter = new CalendarAdapter(DashfaceApplication.instance, month);

        gridView = (GridView) root.findViewById(R.id.gridview);
        gridView.setAdapter(adapter);

        final Handler handler = new Handler();

        TextView title = root.findViewById(R.id.title);
        title.setText(DateFormat.format("MMMM yyyy", month));

        title.setOnClickListener(e -> {
            // The picker is themed from the application's current activity. The cast throws if
            // that activity is not a RootViewActivity.
            ContextThemeWrapper theDialog = new ContextThemeWrapper(((RootViewActivity) DashfaceApplication.instance.currentActivity), R.style.Theme_AppCompat_DayNight_DarkActionBar);
            DatePickerDialog.OnDateSetListener theDateSetListener = new CalendarDateListener(CalendarView.this);
            DatePickerDialog theDatePicker = new DatePickerDialog(theDialog,
                    theDateSetListener, month.get(Calendar.YEAR), month.get(Calendar.MONTH), month.get(Calendar.DAY_OF_MONTH));
            theDatePicker.show();
        });

        // From the first month this wraps to the last month of the previous year on day 1. Other
        // months keep the current day of month, capped at the last day of the new month.
        TextView previous = (TextView) root.findViewById(R.id.previous);
        previous.setOnClickListener(e -> {
            if (month.get(Calendar.MONTH) == month.getActualMinimum(Calendar.MONTH)) {
                month.set((month.get(Calendar.YEAR) - 1), month.getActualMaximum(Calendar.MONTH), 1);
            } else {
                month.add(Calendar.MONTH, -1);
            }
            // The changed month goes to the adapter before refreshCalendar refills and redraws the
            // grid.
            adapter.setMonth(month);
            refreshCalendar();
        });

        TextView next = (TextView) root.findViewById(R.id.next);
        next.setOnClickListener(e -> {
            // Mirrors the previous button. From the last month it wraps to the first month of the
            // next year on day 1. Otherwise Calendar.add moves one month forward and caps the day
            // at the new month's last day.
            if (month.get(Calendar.MONTH) == month.getActualMaximum(Calendar.MONTH)) {
                month.set((month.get(Calendar.YEAR) + 1), month.getActualMinimum(Calendar.MONTH), 1);
            } else {
                month.add(Calendar.MONTH, 1);
            }
            adapter.setMonth(month);
            refreshCalendar();
        });

        gridView.setOnItemClickListener((parent, view, position, id) -> {
            // The old highlight is cleared first, even when the tapped cell then turns out to be
            // blank.
            if (selectedView != null) {
                selectedView.setSelected(false);
            }
            TextView date = (TextView) view.findViewById(R.id.date);
            // Skips cells without a date text view; instanceof is false for null.
            if (date instanceof TextView == false) {
                return;
            }

            // Cells with empty text select nothing and leave no highlight.
            if (date.getText().equals("")) {
                return;
            }

            view.setSelected(true);
            selectedView = view;

            String day = date.getText().toString();

            // The cell text is the day number. Cloning leaves month itself unchanged; for example,
            // tapping "15" reports a copy of month set to day 15.
            Calendar selCal = (Calendar) month.clone();
            selCal.set(Calendar.DAY_OF_MONTH, Integer.parseInt(day));

            delegate.onStartChanged(selCal);
            delegate.onReset();
        });

    }

    /**
     * Makes this view and the adapter share the same Calendar, then moves it to day 1, which also
     * changes the caller's object. Unlike refreshCalendar, it does not notify the delegate.
     */
    public void setMonth(Calendar month) {
        this.month = month;
        TextView title = (TextView) findViewById(R.id.title);
        adapter.currentMonth = month;
        month.set(Calendar.DAY_OF_MONTH, 1);
        adapter.fillDays();
        adapter.notifyDataSetChanged();
        title.setText(DateFormat.format("MMMM yyyy", month));
    }

    public CalendarListener getDelegate() {
        return delegate;
    }

    public void setDelegate(CalendarListener delegate) {
        this.delegate = delegate;
    }

    public void setShowCalendarAppointmentCount(boolean val) {
        adapter.appointmentsVisible = val;
    }

    /**
     * Asks the delegate for counts over the shown month, from its first to its last day, and hands
     * the map to the adapter. For example, a 30-day month gives an end day of 30. Both ends keep
     * the current time of day, because Calendar.set(year, month, day) changes only those three
     * fields.
     */
    public void refreshAppointmentCounts(CalendarListener delegate) {
        Calendar start = Calendar.getInstance();
        start.set(month.get(Calendar.YEAR), month.get(Calendar.MONTH), month.getActualMinimum(Calendar.DAY_OF_MONTH));

        Calendar end = Calendar.getInstance();
        end.set(month.get(Calendar.YEAR), month.get(Calendar.MONTH), month.getActualMaximum(Calendar.DAY_OF_MONTH));

        HashMap<Integer, Integer> counts = delegate.getRangeCounts(start, end);
        adapter.appointmentCounts = counts;
        adapter.notifyDataSetChanged();
    }

    /**
     * Refills and redraws the grid, reports month through onEndChanged, then updates the title.
     */
    public void refreshCalendar() {
        TextView title = (TextView) findViewById(R.id.title);

        adapter.fillDays();
        adapter.notifyDataSetChanged();
        delegate.onEndChanged(month);

        title.setText(DateFormat.format("MMMM yyyy", month));
    }


    public Calendar getMonth() {
        return month;
    }

    /**
     * Selects a day the way a tap would and reports it to the delegate. Only the grid's current
     * child views are searched, the first matching cell wins, and a null child ends the search
     * early.
     */
    public void selectDay(int dayOfMonth) {
        // Looks the grid up by id rather than using the gridView field; if no grid is found,
        // nothing happens.
        GridView list = (GridView) findViewById(R.id.gridview);

        if (list == null) {
            return;
        }

        for (int i = 0; i < list.getChildCount(); i++) {

            View v = list.getChildAt(i);
            if (v == null) {
                return;
            }

            TextView date = (TextView) v.findViewById(R.id.date);
            // The match is exact text, so dayOfMonth 5 matches only a cell showing "5".
            if (date != null && date.getText().equals(String.valueOf(dayOfMonth))) {
                if(selectedView != null){ selectedView.setSelected(false); }

                v.setSelected(true);
                selectedView = v;
                list.invalidate();

               Calendar selCal = (Calendar) month.clone();
                selCal.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                delegate.onStartChanged(selCal);
                delegate.onReset();

                return;
            }

        }
    }

}
