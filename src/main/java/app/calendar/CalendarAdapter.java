/*
 * Builds a Monday-first month grid. fillDays turns currentMonth into the days array, using 0 for
 * the blank cells before the first day, and getView draws one cell for each entry. getView gives
 * the system's current date its own background, selects the day kept in today, and shows either an
 * appointment icon or a count from appointmentCounts, depending on appointmentsVisible.
 * currentMonth is set to day 1, and setMonth does not rebuild days, so fillDays must run before
 * the grid matches a new month. fillDays also empties appointmentCounts, so counts have to be
 * loaded after it.
 */
package app.calendar;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import de.bralevel.dashface.DashfaceApplication;
import de.infonova.ifas.R;

import java.util.Calendar;
import java.util.HashMap;

/**
 * Receives a month, fills a list with the days of that month
 * and displays the month in a grid.
 */
public class CalendarAdapter extends BaseAdapter {
	
	/**
	 * Always on day 1 of the shown month. It is the caller's own Calendar object, so that day
	 * change also affects the caller's instance.
	 */
	public Calendar currentMonth;
	/*
	 * appointment counts per day in a HashMap<day of month (1-31), count>
	 */
	public HashMap<Integer,Integer> appointmentCounts;
	public Integer days[];
	/**
	 * A clone taken before the day is reset to 1, so it keeps the day that was passed in. getView
	 * selects that day whenever its month is shown.
	 */
	public final Calendar today;
	
	/**
	 * When true, days with appointments show their count; when false, they show only an icon.
	 */
	public boolean appointmentsVisible;

	public CalendarAdapter(Context context, Calendar Month) {
		super();
		currentMonth = Month;
		today =  (Calendar) Month.clone();
		currentMonth.set(Calendar.DAY_OF_MONTH, 1);
		appointmentCounts = new HashMap<Integer, Integer>();
		fillDays();
	}

	public void setMonth(Calendar month) {
		this.currentMonth = month;
		this.currentMonth.set(Calendar.DAY_OF_MONTH, 1);
	}

	@Override
	public int getCount() {
		return days.length;
	}

	@Override
	public Object getItem(int index) {
		return null;
	}

	@Override
	public long getItemId(int index) {
		return 0;
	}

	@Override
	public View getView(int index, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			LayoutInflater inflater = LayoutInflater.from(DashfaceApplication.instance);
			v = inflater.inflate(R.layout.calendar_item, parent, false);
		}
		TextView dateView = (TextView) v.findViewById(R.id.date);
		if(days[index].equals(0)){
			dateView.setClickable(false);
			dateView.setFocusable(false);
			v.setBackgroundResource(R.drawable.calendar_selector);
			v.setSelected(false);
		}
		//highlight the day if it is today
		else{
			Calendar currentCal = Calendar.getInstance();
			if(days[index].intValue() != 0 && currentMonth.get(Calendar.MONTH) == currentCal.get(Calendar.MONTH) && days[index].intValue() == currentCal.get(Calendar.DAY_OF_MONTH) && currentMonth.get(Calendar.YEAR) == currentCal.get(Calendar.YEAR)){
				v.setBackgroundResource(R.drawable.calendar_selector_current_day);
			}
			else{
				v.setBackgroundResource(R.drawable.calendar_selector);
			}
			// Selection follows the constructor's date, while the background chosen above follows
			// the system clock.
			if(currentMonth.get(Calendar.YEAR) == today.get(Calendar.YEAR) && currentMonth.get(Calendar.MONTH) == today.get(Calendar.MONTH) && days[index].equals(today.get(Calendar.DAY_OF_MONTH))){
				v.setSelected(true);
			}
			else{
				v.setSelected(false);
			}
		}
		
		if (days[index].intValue() == 0) {
			dateView.setText("");
			dateView.setVisibility(View.INVISIBLE);
		} else {
			dateView.setText(days[index].toString());
			dateView.setVisibility(View.VISIBLE);
		}
		Integer day = days[index];
		TextView dateIcon = (TextView) v.findViewById(R.id.date_icon);
		TextView appointmentCount = (TextView) v.findViewById(R.id.appointmentCount);

		boolean hasAppointment = false;
		if (appointmentCounts != null && appointmentCounts.containsKey(day))
			hasAppointment = true;

		// Every branch sets both views' visibility, because convertView may be a recycled cell
		// left in another state.
		if (!hasAppointment && !appointmentsVisible) {
			dateIcon.setVisibility(View.INVISIBLE);
			appointmentCount.setVisibility(View.GONE);
			return v;
		}
		if (hasAppointment && appointmentsVisible) {
			appointmentCount.setVisibility(View.VISIBLE);
			appointmentCount.setText(appointmentCounts.get(day).toString());
			dateIcon.setVisibility(View.GONE);
			return v;
		}

		if (hasAppointment) {
			dateIcon.setVisibility(View.VISIBLE);
			appointmentCount.setVisibility(View.GONE);
			return v;
		}
		appointmentCount.setText("");
		appointmentCount.setVisibility(View.INVISIBLE);
		dateIcon.setVisibility(View.GONE);
		return v;
	}

	/**
	 * Fill calendar with days
	 */
	public void fillDays() {
		// empty the appointment counts
		appointmentCounts.clear();
		int actualMaxDays = currentMonth.getActualMaximum(Calendar.DAY_OF_MONTH);
	
		int dayOfWeek = currentMonth.get(Calendar.DAY_OF_WEEK);
		// weeks start on Monday
		if(dayOfWeek == 1) {
			days = new Integer[actualMaxDays + 6]; 
		} else {
			// The length is the days in the month plus the blank leading cells. Sunday (1) needs 6
			// blanks; any other day needs dayOfWeek-2. For example, a 31-day month starting on
			// Wednesday (4) gets 33 cells.
			days = new Integer[actualMaxDays + dayOfWeek - 2];	
		}
		int firstDayGap = 7;
		if (dayOfWeek > 1) {
			//fill monday to dayOfWeek with 0 (gaps of the first line)
			for (firstDayGap = 0; firstDayGap < dayOfWeek - 1; firstDayGap++) {
				days[firstDayGap] = 0;
			}
		} else {
			//fill days with 0 if first day of month is sunday
			for (int i = 0; i < 6; i++) {
				days[i] = 0;
			}
		}
		int counter = 1;
		// The gap loop leaves firstDayGap one past the first day's cell (7 for Sunday), so
		// numbering starts at firstDayGap-1 and overwrites the last zero. In the Wednesday case
		// this gives days[2]=1 through days[32]=31.
		for (int i = firstDayGap-1; i < days.length; i++) {
			days[i] = counter++;
		}
	}

}
