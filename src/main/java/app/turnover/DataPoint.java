/*
 * One dated value of a category; ordering by date lets Collections.sort put points in time order.
 */
package app.turnover;

import java.util.Calendar;

public class DataPoint implements Comparable {
    public Calendar date;
    public double value;

    @Override
    public int compareTo(Object other) {
        DataPoint point = (DataPoint)other;
        return this.date.compareTo(point.date);
    }
}
