/*
 * Builds the data for a cumulative two-year line chart and passes it to the chart page through
 * runScript. drawChart reads the right and left year's values from chartData and turns each year
 * into twelve running totals. It also builds month labels rotated to the stored fiscal-year start.
 * All of this is sent with a year legend and a size taken from the screen width. The method
 * returns early until setAggregation has supplied chartData, and while the page is still loading
 * the script is only queued.
 */
package app.views;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import de.bralevel.dashface.DashfaceApplication;
import de.infonova.ifas.R;

import app.turnover.DataPoint;

import java.util.ArrayList;
import java.util.List;

public class LineChartView extends WebChartView {

    public LineChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void drawChart() {
        // With no chart data, nothing is drawn and no script is queued.
        if (chartData == null)
            return;

        List<DataPoint> valueTwo = chartData.valuesForYear(chartData.getRightYear());
        List<DataPoint> valueOne = chartData.valuesForYear(chartData.getLeftYear());
        ArrayList<Double> values1 = new ArrayList<>();
        ArrayList<Double> values2 = new ArrayList<>();

        // values1 is the right year and feeds sumOne and the first series; values2 is the left
        // year and feeds the second.
        for (DataPoint v: valueTwo) {
            values1.add(v.value);
        }

        for (DataPoint v: valueOne) {
            values2.add(v.value);
        }

        String januaryString = getLocalizedString(R.string.shortJanuary);
        String febString = getLocalizedString(R.string.shortFeburary);
        String marchString = getLocalizedString(R.string.shortMarch);
        String aprilString = getLocalizedString(R.string.shortApril);
        String mayString = getLocalizedString(R.string.shortMay);
        String juneString = getLocalizedString(R.string.shortJune);
        String julyString = getLocalizedString(R.string.shortJuly);
        String augustString = getLocalizedString(R.string.shortAugust);
        String septemberString = getLocalizedString(R.string.shortSeptember);
        String octoberString = getLocalizedString(R.string.shortOctober);
        String novemberString = getLocalizedString(R.string.shortNovember);
        String decemberString = getLocalizedString(R.string.shortDecember);

        String monthStrings[] = {
                januaryString,
                febString,
                marchString,
                aprilString,
                mayString,
                juneString,
                julyString,
                augustString,
                septemberString,
                octoberString,
                novemberString,
                decemberString
        };

        // Month labels, starting with the first month of the fiscal year
        StringBuilder descriptionString = new StringBuilder("[");
        // The month index is stored as text; the default "0" starts at January. A stored 3 gives
        // April to March. The value must parse as an integer and lie from 0 to 12, or the label
        // lookup leaves the array.
        int lastMonth = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(DashfaceApplication.instance).getString("beginFiscalYear", "0"));
        for (int i = 0; i < 12; i++) {
            if (lastMonth == 12)
                lastMonth = 0;

            String string = new StringBuilder("'").append(monthStrings[lastMonth]).append("'").toString();
            descriptionString.append(string);
            if (i != 11)
                descriptionString.append(",");

            lastMonth++;

        }

        descriptionString = descriptionString.append("]");

        // Running totals per month for both years
        StringBuilder turnoverString = new StringBuilder();
        double sumOne = 0;
        double sumTwo = 0;
        turnoverString.append("[");
        StringBuilder turnoverString2 = new StringBuilder("[");

        // Sums accumulate month by month: values 10, 20, 5 give 10.0, 30.0, 35.0. A month that a
        // year lacks adds 0.
        for (int i = 0; i < 12; i++) {
            // The running totals carry over from month to month. Months past the end of a year's
            // list keep its total flat, so the series always has twelve points.
            sumOne += i < values1.size() ? values1.get(i) : 0;
            sumTwo += i < values2.size() ? values2.get(i) : 0;

            turnoverString.append(sumOne);
            if (i != 11)
                turnoverString.append(",");

            turnoverString2.append(sumTwo);
            if (i != 11)
                turnoverString2.append(",");
        }

        turnoverString = turnoverString.append("]");
        turnoverString2 = turnoverString2.append("]");

        /*
            Chart width from the screen width, the height is derived from it
         */
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) DashfaceApplication.instance
                .getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(displayMetrics);
        // 300 pixels are left free: a 1080-pixel screen gives width 780 and height 780 / 3.3 =
        // 236.
        int width = displayMetrics.widthPixels - 300;
        // Years are formatted with the default locale, like the labels.
        String legend = String.format("['%d', '%d']", chartData.getRightYear(), chartData.getLeftYear());
        // The arguments to loadLineChart are the right-year totals, the left-year totals, the
        // labels, the legend, the width and the height, in that order.
        String scriptString = "javascript:loadLineChart(" + turnoverString.toString() + ", " + turnoverString2.toString() + ", " + descriptionString.toString() + ", "
               + legend + ", " + width + ", " + (int) (width / 3.3) + ");";
        runScript(scriptString);
    }
}
