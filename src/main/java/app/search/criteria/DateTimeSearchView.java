/*
 * Provides a date search criterion with a from field, plus a to field when the criteria mode is
 * INTERVAL. Each pick button opens a DatePickerDialog seeded from the date in its text box, or
 * from today when that text does not parse. The chosen day is stored in fromCalendar at midnight
 * or in toCalendar at 23:59:59, and it is shown in the last_update_date_format pattern.
 * getSearchValue turns the calendars into seconds and setSearchValue fills them from stored
 * seconds. The dialog and the day, month and year fields are shared by both pickers, and
 * searchController must be set before any handler runs.
 */
package app.search.criteria;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import app.model.enums.FilterOperator;

import app.util.AppUtils;

import de.infonova.ifas.R;

import java.util.Calendar;
import java.util.List;

public class DateTimeSearchView extends SearchCriteriaView {
    public final EditText fromEdit;
    /**
     * The to widgets are only assigned in INTERVAL mode and stay null otherwise.
     */
    public EditText toEdit;
    public final Button fromButton;
    public Button toButton;
    public final ImageButton fromClearButton;
    public ImageButton toClearButton;
    public final TextView label;
    /**
     * Holds the most recently opened picker so the date listeners can dismiss it.
     */
    public Dialog dialog;
    /**
     * Both calendars start at the time the view is created. getSearchValue reads them whenever the
     * matching text box is not empty, so the text and the calendar must be kept in step.
     */
    public Calendar fromCalendar = Calendar.getInstance();
    public Calendar toCalendar = Calendar.getInstance();
    public final Context context;
    public int day;
    public int month;
    public int year;

    public final OnClickListener fromClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            // An empty or unparsable text yields null here, and the picker then opens on today's
            // date.
            Calendar calendar = AppUtils.parseDate(DateTimeSearchView.this.fromEdit.getText().toString(), (String)DateTimeSearchView.this.context.getText(R.string.last_update_date_format));
            if (calendar == null) {
                calendar = Calendar.getInstance();
            }
            DateTimeSearchView.this.day = calendar.get(Calendar.DAY_OF_MONTH);
            // Calendar months count from zero, which matches the month argument DatePickerDialog
            // takes.
            DateTimeSearchView.this.month = calendar.get(Calendar.MONTH);
            DateTimeSearchView.this.year = calendar.get(Calendar.YEAR);
            DateTimeSearchView.this.dialog = new DatePickerDialog(DateTimeSearchView.this.context, DateTimeSearchView.this.fromDateSetListener, DateTimeSearchView.this.year, DateTimeSearchView.this.month, DateTimeSearchView.this.day);
            DateTimeSearchView.this.dialog.show();
        }
    };
    public final OnClickListener clearFromListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            // Only the text is cleared and fromCalendar keeps its date; the empty text makes
            // getSearchValue treat the bound as unset.
            DateTimeSearchView.this.fromEdit.setText("");
            DateTimeSearchView.this.searchController.updateButtonStates(DateTimeSearchView.this);
        }
    };
    public final OnClickListener toClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            Calendar calendar = AppUtils.parseDate(DateTimeSearchView.this.toEdit.getText().toString(), (String)DateTimeSearchView.this.context.getText(R.string.last_update_date_format));
            if (calendar == null) {
                calendar = Calendar.getInstance();
            }
            DateTimeSearchView.this.day = calendar.get(Calendar.DAY_OF_MONTH);
            DateTimeSearchView.this.month = calendar.get(Calendar.MONTH);
            DateTimeSearchView.this.year = calendar.get(Calendar.YEAR);
            DateTimeSearchView.this.dialog = new DatePickerDialog(DateTimeSearchView.this.context, DateTimeSearchView.this.toDateSetListener, DateTimeSearchView.this.year, DateTimeSearchView.this.month, DateTimeSearchView.this.day);
            DateTimeSearchView.this.dialog.show();
        }
    };
    public final OnClickListener clearToListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            DateTimeSearchView.this.toEdit.setText("");
            DateTimeSearchView.this.searchController.updateButtonStates(DateTimeSearchView.this);
        }
    };
    public final DatePickerDialog.OnDateSetListener fromDateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker picker, int selectedYear, int selectedMonth, int selectedDay) {
            // start of the selected day
            DateTimeSearchView.this.fromCalendar.set(selectedYear, selectedMonth, selectedDay, 0, 0, 0);
            // Zeroing MILLISECOND makes the from bound exactly midnight.
            DateTimeSearchView.this.fromCalendar.set(Calendar.MILLISECOND, 0);
            DateTimeSearchView.this.fromEdit.setText(AppUtils.formatCalendar(DateTimeSearchView.this.fromCalendar, (String)DateTimeSearchView.this.context.getText(R.string.last_update_date_format)));
            DateTimeSearchView.this.dialog.dismiss();
            DateTimeSearchView.this.searchController.updateButtonStates(DateTimeSearchView.this);
        }
    };
    public final DatePickerDialog.OnDateSetListener toDateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker picker, int selectedYear, int selectedMonth, int selectedDay) {
            // end of the selected day
            DateTimeSearchView.this.toCalendar.set(selectedYear, selectedMonth, selectedDay, 23, 59, 59);
            // As with the from bound, the to bound ends exactly at 23:59:59.000 of the chosen day.
            DateTimeSearchView.this.toCalendar.set(Calendar.MILLISECOND, 0);
            DateTimeSearchView.this.toEdit.setText(AppUtils.formatCalendar(DateTimeSearchView.this.toCalendar, (String)DateTimeSearchView.this.context.getText(R.string.last_update_date_format)));
            DateTimeSearchView.this.dialog.dismiss();
            DateTimeSearchView.this.searchController.updateButtonStates(DateTimeSearchView.this);
        }
    };

    public DateTimeSearchView(Context context, SearchCriteria criteria) {
        this.context = context;
        this.searchCriteria = criteria;

        LayoutInflater inflater = LayoutInflater.from(context);
        View view;
        // INTERVAL mode inflates the two-field layout and wires the to widgets; other modes
        // inflate the single-field layout.
        if (this.searchCriteria.mode == FilterOperator.INTERVAL) {
            view = inflater.inflate(R.layout.search_criteria_datetime_interval_view, this, true);

            this.toEdit = ((EditText)view.findViewById(R.id.edit2));

            this.toButton = ((Button)view.findViewById(android.R.id.button3));
            this.toButton.setOnClickListener(this.toClickListener);

            this.toClearButton = ((ImageButton)view.findViewById(R.id.button4));
            this.toClearButton.setOnClickListener(this.clearToListener);
        }
        else {
            view = inflater.inflate(R.layout.search_criteria_datetime_view, this, true);
        }
        this.label = ((TextView)view.findViewById(android.R.id.text1));

        this.fromEdit = ((EditText)view.findViewById(android.R.id.edit));

        this.fromButton = ((Button)view.findViewById(android.R.id.button1));
        this.fromButton.setOnClickListener(this.fromClickListener);

        this.fromClearButton = ((ImageButton)view.findViewById(android.R.id.button2));
        this.fromClearButton.setOnClickListener(this.clearFromListener);

        this.label.setText(this.searchCriteria.label);
    }

    // Seconds of the local wall-clock time; the interval end is made exclusive by one second.
    @Override
    public String getSearchValue() {
        // An empty bound counts as 0. A 0 in both bounds, or in the single bound, means no filter
        // and returns an empty string.
        long toSeconds = 0L;
        long fromSeconds;
        if ((this.fromEdit.getText().toString() != null) && (this.fromEdit.getText().toString().length() != 0)) {
            // Adding the zone offset at that instant gives local wall-clock seconds. With an
            // offset of 3,600,000 ms, a local midnight at 82,800,000 ms becomes (82,800,000 +
            // 3,600,000) / 1000 = 86,400.
            fromSeconds = Math.round(((double) this.fromCalendar.getTimeInMillis() + this.fromCalendar.getTimeZone().getOffset(this.fromCalendar.getTimeInMillis())) / 1000.0D);
        } else
            fromSeconds = 0L;
        if (this.searchCriteria.mode == FilterOperator.INTERVAL) {
            if ((this.toEdit.getText().toString() != null) && (this.toEdit.getText().toString().length() != 0)) {
                // If the same day is picked as the end, 23:59:59 local gives 86,400 + 86,399 =
                // 172,799, and subtracting one gives 172,798, so the value is "86400:172798".
                toSeconds = Math.round(((double) this.toCalendar.getTimeInMillis() + this.toCalendar.getTimeZone().getOffset(this.toCalendar.getTimeInMillis())) / 1000.0D) - 1L;
            }
            if ((fromSeconds == 0L) && (toSeconds == 0L)) {
                return "";
            }
            // An empty from bound still appears as 0, giving "0:172798" when only the to date is
            // set.
            return String.format("%d:%d", new Object[] { Long.valueOf(fromSeconds), Long.valueOf(toSeconds) });
        }

        if (fromSeconds == 0L) {
            return "";
        }

        return String.format("%d", new Object[] { Long.valueOf(fromSeconds) });
    }

    /**
     * Returns the from pick button, and getButton2 returns the from clear button.
     */
    public Button getButton() {
        return this.fromButton;
    }

    public ImageButton getButton2() {
        return this.fromClearButton;
    }

    public String getTitle() {
        return null;
    }

    @Override
    public void setSearchValue(Object value)
    {
        // A List is read as [from, to] seconds and must hold at least two elements. This branch
        // needs the INTERVAL layout, because toEdit is written here without a null check.
        if ((value instanceof List)) {
            List list = (List)value;
            // A null or String element clears that bound's text instead of setting a date.
            if ((list.get(0) != null) && (!(list.get(0) instanceof String))) {
                this.fromCalendar = Calendar.getInstance();
                Object seconds = list.get(0);
                int epochSeconds;
                // Only Double and Integer are handled. A Double is truncated toward zero by
                // intValue, and any other non-String type throws ClassCastException on the Integer
                // cast.
                if ((list.get(0) instanceof Double)) {
                    epochSeconds = ((Double)seconds).intValue();
                } else {
                    epochSeconds = ((Integer)seconds).intValue();
                }
                // Multiplying by the long 1000L keeps the product in long range, so 86,400 seconds
                // become 86,400,000 ms.
                Long millis = Long.valueOf(epochSeconds * 1000L);
                this.fromCalendar.setTimeInMillis(millis.longValue());
                this.fromEdit.setText(AppUtils.formatCalendar(this.fromCalendar, (String)this.context.getText(R.string.last_update_date_format)));
            }
            else {
                this.fromEdit.setText("");
            }
            if ((list.get(1) != null) && (!(list.get(1) instanceof String))) {
                this.toCalendar = Calendar.getInstance();
                Object seconds = list.get(1);
                int epochSeconds;
                if ((list.get(1) instanceof Double)) {
                    epochSeconds = ((Double)seconds).intValue();
                } else {
                    epochSeconds = ((Integer)seconds).intValue();
                }
                Long millis = Long.valueOf(epochSeconds * 1000L);
                this.toCalendar.setTimeInMillis(millis.longValue());
                this.toEdit.setText(AppUtils.formatCalendar(this.toCalendar, (String)this.context.getText(R.string.last_update_date_format)));
            } else {
                this.toEdit.setText("");
            }
        } else if ((value instanceof Integer)) {
            this.fromCalendar = Calendar.getInstance();
            int epochSeconds = ((Integer)value).intValue();
            Long millis = Long.valueOf(epochSeconds * 1000L);
            this.fromCalendar.setTimeInMillis(millis.longValue());
            this.fromEdit.setText(AppUtils.formatCalendar(this.fromCalendar, (String)this.context.getText(R.string.last_update_date_format)));
        } else if ((value instanceof String)) {
            this.fromEdit.setText("");
            if (this.toEdit != null) {
                this.toEdit.setText("");
            }
        }

        this.searchController.updateButtonStates(this);
    }
}
