/*
 * Runs on the UI thread and passes the waiting thread's map to its owner's onMapNotice.
 */
package app.aggregation;

public class SearchCriteriaRunnable implements Runnable
{
	public final SearchCriteriaThread thread;

	public SearchCriteriaRunnable(SearchCriteriaThread t)
	{
		thread = t;
	}

	@Override
	public void run()
	{
		thread.owner.onMapNotice(thread.map);
	}
}
