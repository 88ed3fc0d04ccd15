package app.mobile.client.task.search;

import java.util.List;

import app.model.MetaObject2;

/**
 * Receives the records and the task's resultCount once a SearchTask has finished.
 */
public interface SearchResultListener {
	/**
	 * @param isOnline true if the search was not cancelled and returned a result list.
	 */
	void onResults(List<MetaObject2> results, boolean isOnline, int totalElems);
}
