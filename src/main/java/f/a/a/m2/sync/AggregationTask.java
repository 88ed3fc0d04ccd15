/*
 * Fetches aggregates in the background, then on the UI thread replaces the repository's
 * aggregations with the parsed ones, archives their property maps to a file and reports through
 * Callback. A null result reports the localized failure string, and an Exception reports its
 * message.
 */
package f.a.a.m2.sync;

import android.os.AsyncTask;

import de.infonova.ifas.R;

import app.ui.RowList;
import app.model.DataRepository;
import app.turnover.AggregateNode;
import app.net.request.AggregateRequest;
import app.util.AppUtils;
import ui.callbacks.ProgressListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AggregationTask extends AsyncTask<Void, Integer, Object> {
    public final AggregateRequest request;
    public final DataRepository store;
    public final Callback callback;

    public AggregationTask(DataRepository store, ProgressListener listener, Callback callback) {
        this.request = new AggregateRequest(store);

        // With a null listener the request keeps whatever progress listener it already has.
        if (listener != null) {
            this.request.progress = listener;
        }

        this.store = store;
        this.callback = callback;
    }

    @Override
    public Object doInBackground(Void... voids) {
        Object result;

        this.request.submit();

        result = this.request.result;

        return result;
    }

    @Override
    public void onPostExecute(Object result) {
        super.onPostExecute(result);

        if (result == null) {
            callback.onResult(false, store.context.getString(R.string.status_failed));
            return;
        }

        if (result instanceof Exception) {
            Exception ex = (Exception) result;
            callback.onResult(false, ex.getLocalizedMessage());
            return;
        }

        // A result that is neither null, an Exception nor a Map throws ClassCastException here.
        Map resultMap = (Map) result;

        List<AggregateNode> aggregations = AggregateNode.parseAggregates(resultMap);

        // Iterating a copy lets the next loop remove from store.aggregations without altering the
        // sequence being looped over.
        List<AggregateNode> existingAggregations = new ArrayList<>();
        for (AggregateNode aggregation : store.getAggregations()) {
            existingAggregations.add(aggregation);
        }

        for (AggregateNode aggregation : existingAggregations) {
            // Only entries whose id is registered in aggregationsByKey are removed; others stay in
            // the list.
            if (store.aggregationsByKey.containsKey(aggregation.id)) {
                store.aggregations.remove(aggregation);
                store.aggregationsByKey.remove(aggregation.id);
            }
        }

        if (aggregations != null) {
            for (AggregateNode aggregation : aggregations) {
                // A parsed aggregation whose id is already in aggregationsByKey is skipped.
                if (!store.aggregationsByKey.containsKey(aggregation.id)) {
                    store.addAggregation(aggregation);
                }
            }
        }

        // Persist the raw data of all current aggregations
        RowList rows = new RowList();
        List<AggregateNode> currentAggregations = store.aggregations;
        if (currentAggregations != null) {
            for (AggregateNode aggregation : currentAggregations) {
                Map<String, Object> data = aggregation.properties;
                rows.rows.add(data);
            }
        }
        // The archive is written even when parsing gave null, and then holds whatever aggregations
        // remain.
        AppUtils.writeObjectToFile("aggregations.archive", rows);

        callback.onResult(true, "");
    }

    public interface Callback {
        void onResult(boolean valid, String error);
    }
}
