/*
 * Holds one node of the turnover category tree with its monthly data points and sums them per
 * fiscal year. The fiscal year begins at the zero-based month in the "beginFiscalYear" preference,
 * and the compared years come from "leftYear" and "rightYear"; every call reads them again.
 */
package app.turnover;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import de.bralevel.dashface.DashfaceApplication;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class Category {
    public String id;
    public String parentId;
    public String name;
    public boolean isLeaf;
    public int sequence;

    public Category parent;
    public List<Category> children;
    public List<DataPoint> dataPoints;
    public boolean hasChildren;

    public int getRightYear() { return this.fiscalYear(true); }
    public int getLeftYear() { return this.fiscalYear(false); }

    public final int fiscalYear(boolean right) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(DashfaceApplication.instance);
        String leftYearStr = prefs.getString("leftYear", "2020");
        String rightYearStr = prefs.getString("rightYear", "2019");
        return right? Integer.parseInt(rightYearStr): Integer.parseInt(leftYearStr);
    }

    /**
     * Sums points in date order. When leftYear is recent, it counts only the months elapsed since
     * the fiscal begin: e.g. begin 0 becomes 1 after +1, and in March (3) with leftYear the
     * current year, 3-1 gives 2 points.
     */
    public final double sumValues(int year) {
        List<DataPoint> points = valuesForYear(year);
        int count = points.size();
        double sum=0;
        int i = 0;

        while (true) {
            int leftYear = getLeftYear();
            // add +1, since Calendar.MONTH is zero-based, i.e. January == 0
            int fiscalYearBegin = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(DashfaceApplication.instance).getString("beginFiscalYear", "0")) + 1;
            Calendar now = Calendar.getInstance();
            int month = now.get(Calendar.MONTH) + 1;
            int lastYear = now.get(Calendar.YEAR) - 1;

            // number of months to sum up
            int terminate = 12;
            // Applies when leftYear is the current year or later, or last year while the current
            // month is before the begin month; otherwise all 12 months count.
            if (leftYear >= lastYear && (leftYear != now.get(Calendar.YEAR) - 1 || month < fiscalYearBegin)) {
                terminate = fiscalYearBegin <= month? month - fiscalYearBegin: 12 - fiscalYearBegin + month;
            }
            if (i >= terminate || i > count-1) return sum;
            DataPoint point = points.get(i);
            sum += point.value;
            i++;
        }
    }

    /**
     * A point belongs to fiscal year Y if it lies in calendar year Y from the begin month on, or
     * in Y+1 before it; e.g. begin 3 takes April of Y through March of Y+1.
     */
    public List<DataPoint> valuesForYear(int year) {
        List<DataPoint> points = new ArrayList<>();
        // fiscal year's begin month
        int month = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(DashfaceApplication.instance).getString("beginFiscalYear", "0"));
        int calendarYear;

        for (DataPoint point : dataPoints) {
            if ((year == (calendarYear = point.date.get(Calendar.YEAR)) && point.date.get(Calendar.MONTH) >= month) ||
                    (year == calendarYear-1 && point.date.get(Calendar.MONTH) < month)) {
                points.add(point);
            }
        }
        return points;
    }

    /**
     * Depth-first search over children returning the first match or null; id must not be null.
     */
    static public Category findById(Category root, String id) {
        if (root == null) return null;
        if (id.equals(root.id)) return root;

        if (root.children != null)
        for (int i=0; i<root.children.size(); i++) {
            Category c = findById(root.children.get(i), id);
            if (c != null) return c;
        }
        return null;
    }

    /**
     * Starts with empty lists; the no-argument constructor leaves them null, so LoadTask assigns
     * them itself.
     */
    public Category(String id, String name) {
        this.id = id;
        this.name = name;
        dataPoints = new ArrayList<>();
        children = new ArrayList<>();
    }

    public Category() {}
}
