/*
 * Callback that receives a key together with its SearchRow.
 */
package ui.callbacks;

import app.aggregation2.SearchRow;

public interface KeyValueListener {
    void onKeyValue(String key, SearchRow value);
}
