/*
 * Cancels the activity's current task, passing true to cancel, when a dialog is cancelled; if no
 * task is set, it does nothing.
 */
package app.ui;

import android.content.DialogInterface;

import de.bralevel.dashface.MainActivity;

public class CancelTaskListener implements DialogInterface.OnCancelListener
{
	public final MainActivity activity;
	
	public CancelTaskListener(MainActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void onCancel(DialogInterface dialog)
	{
		if (activity.currentTask != null)
			activity.currentTask.cancel(true);
	}
}
