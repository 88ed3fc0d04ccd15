/*
 * Forwards offline progress to the activity's progress dialog as a percentage, and starts template
 * loading when the work is done.
 */
package app.ui;

import de.bralevel.dashface.MainActivity;

import app.offline.files.OfflineProgressListener;

public class ProgressCallback implements OfflineProgressListener
{
	public final MainActivity activity;
	
	public ProgressCallback(MainActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void onProgress(int done, int total)
	{
		// Integer math, so done=3 and total=8 gives 300/8 = 37. total must be non-zero.
		activity.progressDialog.setProgress(100*done/total);
	}
	
	@Override
	public void onDone()
	{	
		MainActivity.runLoadTemplates(activity);
	}
}
