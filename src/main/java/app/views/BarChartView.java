/*
 * Builds the data for a two-year monthly bar chart and passes it to the chart page through
 * runScript. drawChart reads the right and left year's values from chartData and turns them into a
 * JavaScript array of twelve [right, left] pairs. It also builds twelve localized month labels
 * that begin at the stored fiscal-year start. Both are sent with a year legend and a size taken
 * from the screen width. The method returns early until setAggregation has supplied chartData, and
 * while the page is still loading the script is only queued.
 */
package app.views;

import android.annotation.SuppressLint;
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
import java.util.Locale;

public class BarChartView extends WebChartView {

    @SuppressLint("SetJavaScriptEnabled")
    public BarChartView(Context context, AttributeSet attrs) {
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

        // values1 holds the right year and values2 the left year, so every pair below lists the
        // right year first, in the same order as the legend.
        for (DataPoint v: valueTwo) {
            values1.add(v.value);
        }

        for (DataPoint v: valueOne) {
            values2.add(v.value);
        }

        String januaryString = getLocalizedString(R.string.shortJanuary);
        String feburaryString = getLocalizedString(R.string.shortFeburary);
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
                feburaryString,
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
        // The preference is a month index stored as text, and the default "0" starts at January.
        // With a stored 3 the labels run April to December, then January, February and March. The
        // value must parse as an integer; an index below 0 or above 12 would fall outside
        // monthStrings.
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

        // One [right year, left year] pair per month
        StringBuilder valuesString = new StringBuilder();
        valuesString.append("[");
        // Only the first twelve values are used; a month that a year lacks counts as 0.
        for (int i = 0; i < 12; i++) {
            // Doubles are appended in Java's text form. With values1 = [100.0] and values2 empty,
            // month 0 gives "[100.0, 0.0]" and every later month gives "[0.0, 0.0]".
            String string = new StringBuilder("[")
                    .append(i < values1.size() ? values1.get(i) : 0.0).append(", ").append(i < values2.size() ? values2.get(i) : 0.0)
                    .append("]")
                    .toString();
            valuesString.append(string);

            if (i != 11)
                valuesString.append(",");
        }
        valuesString = valuesString.append("]");

        /*
            Chart width from the screen width, the height is derived from it
         */
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) DashfaceApplication.instance
                .getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(displayMetrics);
        // 300 pixels of the screen width are left free, and the height is width / 3.3 truncated: a
        // 1080-pixel screen gives width 780 and height 236.
        int width = displayMetrics.widthPixels - 300;
        String legend = String.format(Locale.getDefault(), "['%d', '%d']", chartData.getRightYear(), chartData.getLeftYear());
        // The arguments to loadChart are the pairs, the labels, the legend, the width and the
        // height, in that order.
        String scriptString = new StringBuilder("javascript:loadChart(").append(valuesString.toString()).append(", ").append(descriptionString.toString())
                .append(", ").append(legend).append(", ").append(width).append(", ").append((int) (width / 3.3)).append(");").toString();
        runScript(scriptString);
    }
}
