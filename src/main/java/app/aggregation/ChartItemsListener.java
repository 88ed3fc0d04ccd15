/*
 * Receives search results and, only when the search succeeded, passes the items and status code to
 * the chart fragment's static loadChart2 for the fragment it was built with; failed searches are
 * dropped.
 */
package app.aggregation;

import de.bralevel.dashface.fragments.viewtypes.ChartViewFragment;

import app.model.MetaObject2;
import app.mobile.client.task.search.SearchResultListener;

import java.util.List;

public class ChartItemsListener implements SearchResultListener {

    public final ChartViewFragment fragment;

    public ChartItemsListener(ChartViewFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onResults(List<MetaObject2> items, boolean success, final int statusCode) {
        if(success) {
            ChartViewFragment.loadChart2(fragment, items, statusCode);

        }
    }
}
