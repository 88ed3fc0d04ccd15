/*
 * Runnable that, when run, selects in the target's calendar view the day of month of its selected
 * date.
 */
package app.aggregation;

import java.util.Calendar;

public class DelayedPageSelector implements Runnable {
   public final CalendarFragment target;
   
   public DelayedPageSelector(final CalendarFragment target) {
      this.target = target;
   }

   @Override
   public void run() {
      target.calendarView.selectDay(target.selectedDate.get(Calendar.DAY_OF_MONTH));
   }
}
