/*
 * Callback for a calendar range: start and end changes, reset, and integer-keyed counts for a
 * range.
 */
package ui.callbacks;

import java.util.Calendar;
import java.util.HashMap;

public interface CalendarListener {
    void onStartChanged(Calendar calendar);
    void onEndChanged(Calendar calendar);
    void onReset();

    HashMap<Integer,Integer> getRangeCounts(Calendar start, Calendar end);
}
