package app.aggregation;

import de.bralevel.dashface.DashfaceApplication;
import de.bralevel.dashface.RootViewActivity;

import java.util.Map;

/**
 * Waits on its own monitor until finishLoading notifies it, then replays the map on the UI thread.
 */
public class SearchCriteriaThread extends Thread
{
	public final Map map;
	public final SearchMetaFragment owner;
	/** Set by finishLoading under the monitor, so a notify before the wait is not lost. */
	public boolean loaded;

	public SearchCriteriaThread(SearchMetaFragment f, Map map)
	{
		this.owner = f;
		this.map = map;
	}

	@Override
	public void run()
	{
		// Wait until the criteria views have been loaded
		try
		{
			synchronized(this)
			{
				while (!loaded)
					wait();
			}
		} catch(InterruptedException ex)
		{

		}
		((RootViewActivity) DashfaceApplication.instance.currentActivity).runOnUiThread(new SearchCriteriaRunnable(this));
	}
}
